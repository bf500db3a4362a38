/*
 * Holds one back-gesture snapshot with four immutable values: touch coordinates, completion
 * progress and swipe edge. The secondary constructor fills all four from a platform BackEvent by
 * passing it through helper calls, so both construction paths give the same shape.
 */
package androidx.activity

import android.window.BackEvent

/**
 * BackEventCompat is a class that holds information about a back gesture event.
 * Every instance of the class consists of a swipe edge, a progress value
 * of the gesture, along with the x and y coordinates of where the touch was
 * last seen.
 *
 * @param touchX The X location of the touch point of this event.
 * @param touchY The Y location of the touch point of this event.
 * @param progress The value indicating the completion progress of a back
 *   gesture.
 * @param swipeEdge Indicates which edge the swipe starts from.
 * @constructor Construct a new [BackEventCompat] instance.
 */
class BackEventCompat(
    val touchX: Float,
    val touchY: Float,
    val progress: Float,
    val swipeEdge: Int
) {

    /**
     * @constructor creates a new instance from the [BackEvent].
     *
     * @param backEvent The [BackEvent] instance which needs to be converted
     *   to [BackEventCompat].
     */
    constructor(backEvent: BackEvent) : 
            this(
                backEvent.touchX,
                backEvent.touchY,
                backEvent.progress,
                backEvent.swipeEdge
            )


    /**
     * Prints all four fields in declaration order inside braces, for logging and debugging.
     */
    override fun toString(): String =
        "BackEventCompat{" +
            "touchX=$touchX" +
            ", touchY=$touchY" +
            ", progress=$progress" +
            ", swipeEdge=$swipeEdge" +
            "}"

    companion object
}
