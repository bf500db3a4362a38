/*
 * Decodes subtitle bytes by handing bytes 0 to size to the s_2 parser, resetting the parser first
 * when reset is true.
 */
package app.subtitle;

import M0.j_2;
import M0.k_2;
import M0.s_2;

final class ParsingSubtitleDecoder extends j_2 {

    private final s_2 parser;

    public ParsingSubtitleDecoder(String name, s_2 parser) {
        super(name);
        this.parser = parser;
    }

    @Override
    protected k_2 C(byte[] data, int size, boolean reset) {
        if (reset) {
            parser.reset();
        }
        return parser.a(data, 0, size);
    }
}
