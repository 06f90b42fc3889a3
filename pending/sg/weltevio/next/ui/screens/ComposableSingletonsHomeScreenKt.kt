/*
 * Each field holds one composable lambda built by composableLambdaInstance from three inputs: a
 * fixed integer key, tracked set to false, and a body object whose invoke draws the content.
 * Because the holder is a Kotlin object, all 23 fields are initialized together, in declaration
 * order, the first time any of them is read, and every call site then shares them. The declared
 * function type decides where a lambda can be passed. The RowScope fields take row content,
 * lambda_5 takes Box content, and the rest take only a Composer and an Int.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of HomeScreen that capture nothing, created once and shared.
object ComposableSingletonsHomeScreenKt {
    /**
     * The key literal identifies this lambda's group to the runtime. All 23 literals in this
     * object differ from one another, so no two fields share a group key.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(922279916, false, ComposableSingletonsHomeScreenKt1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The body is chosen by the third argument alone. lambda_2 uses
     * ComposableSingletonsHomeScreenKt12, and Kt2 backs lambda_10.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1488813550, false, ComposableSingletonsHomeScreenKt12) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1644432013, false, ComposableSingletonsHomeScreenKt17) as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(786318452, false, ComposableSingletonsHomeScreenKt18) as Function2<Composer, Int, Unit>

    /**
     * lambda_5 is the only field with a BoxScope receiver, so it fits only where Box content is
     * expected.
     */
    internal var lambda_5: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(1200080496, false, ComposableSingletonsHomeScreenKt19) as Function3<BoxScope, Composer, Int, Unit>

    internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-686247445, false, ComposableSingletonsHomeScreenKt20) as Function2<Composer, Int, Unit>

    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-1570753487, false, ComposableSingletonsHomeScreenKt21) as Function2<Composer, Int, Unit>

    internal var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-1541396951, false, ComposableSingletonsHomeScreenKt22) as Function2<Composer, Int, Unit>

    internal var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1478697989, false, ComposableSingletonsHomeScreenKt23) as Function2<Composer, Int, Unit>

    /**
     * lambda_10 through lambda_18 map to Kt2 through Kt10 in order, so here the suffix is the
     * field number minus eight.
     */
    internal var lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(338984447, false, ComposableSingletonsHomeScreenKt2) as Function2<Composer, Int, Unit>

    /**
     * From lambda_11 to lambda_17, icon bodies (Kt3, Kt5, Kt7, Kt9) alternate with wqyMicrohei
     * Text bodies (Kt4, Kt6, Kt8).
     */
    internal var lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1234603876, false, ComposableSingletonsHomeScreenKt3) as Function2<Composer, Int, Unit>

    internal var lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-1179508521, false, ComposableSingletonsHomeScreenKt4) as Function2<Composer, Int, Unit>

    internal var lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(339609307, false, ComposableSingletonsHomeScreenKt5) as Function2<Composer, Int, Unit>

    internal var lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(5389400, false, ComposableSingletonsHomeScreenKt6) as Function2<Composer, Int, Unit>

    internal var lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1524507228, false, ComposableSingletonsHomeScreenKt7) as Function2<Composer, Int, Unit>

    internal var lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(1190287321, false, ComposableSingletonsHomeScreenKt8) as Function2<Composer, Int, Unit>

    internal var lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-1585562147, false, ComposableSingletonsHomeScreenKt9) as Function2<Composer, Int, Unit>

    internal var lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-1919782054, false, ComposableSingletonsHomeScreenKt10) as Function2<Composer, Int, Unit>

    /**
     * lambda_19 uses Kt11, and lambda_20 to lambda_22 use Kt13 to Kt15, skipping Kt12, which backs
     * lambda_2.
     */
    internal var lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1135903243, false, ComposableSingletonsHomeScreenKt11) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-1997342320, false, ComposableSingletonsHomeScreenKt13) as Function2<Composer, Int, Unit>

    internal var lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(433408145, false, ComposableSingletonsHomeScreenKt14) as Function2<Composer, Int, Unit>

    internal var lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(1951681910, false, ComposableSingletonsHomeScreenKt15) as Function2<Composer, Int, Unit>

    /**
     * These are vars, so assigning a new lambda here changes what every later reader of lambda_23
     * draws.
     */
    internal var lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1910532905, false, ComposableSingletonsHomeScreenKt16) as Function3<RowScope, Composer, Int, Unit>
}
