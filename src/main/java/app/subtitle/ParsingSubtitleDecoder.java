/*
 * Decodes subtitle bytes by handing bytes 0 to size to the SubtitleParser parser, resetting the parser first
 * when reset is true.
 */
package app.subtitle;

import androidx.media3.extractor.text.SimpleSubtitleDecoder;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

final class ParsingSubtitleDecoder extends SimpleSubtitleDecoder {

    private final SubtitleParser parser;

    public ParsingSubtitleDecoder(String name, SubtitleParser parser) {
        super(name);
        this.parser = parser;
    }

    @Override
    protected Subtitle decode(byte[] data, int size, boolean reset) {
        if (reset) {
            parser.reset();
        }
        return parser.parseToLegacySubtitle(data, 0, size);
    }
}
