/*
 * Holds eighteen composable lambdas as fields of one object, each built once when the object is
 * initialized and then reused by its callers, so no fresh lambda is allocated on each
 * recomposition. Every field wraps the INSTANCE of a ComposableSingletons$ProfileScreenKt$n class
 * through composableLambdaInstance, passing a key and a false flag. It then casts the result to a
 * function type whose leading parameters fix the receiver scope: three fields take LazyItemScope,
 * six take RowScope and nine take none. The trailing Composer and Int parameters are the ones
 * Compose passes to every composable body, and the cast is unchecked because generic arguments are
 * erased at runtime.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Shared composable lambda instances used by the profile screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ProfileScreenKt` {
    /**
     * Typed with a LazyItemScope receiver, like lambda_2 and lambda_6, so it can only be supplied
     * where a lazy list expects item content.
     */
    internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1760593648, false, `ComposableSingletons$ProfileScreenKt$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Field numbers and wrapped class numbers do not line up, because the fields are declared in
     * the text order of their names. For example, lambda_10 wraps class 2 and lambda_2 wraps class
     * 11, so match each field by the class named in its initializer, not by its number.
     */
    internal var lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(75308284, false, `ComposableSingletons$ProfileScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1223317575, false, `ComposableSingletons$ProfileScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Has a RowScope receiver, shared with lambda_13, lambda_15 and lambda_3 to lambda_5, so this
     * content is laid out inside a Row and may use Row-only modifiers.
     */
    internal var lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1378835155, false, `ComposableSingletons$ProfileScreenKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1497270575, false, `ComposableSingletons$ProfileScreenKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A receiver-less slot; like the other eight Function2 fields, it fits any parameter typed as
     * a composable that takes only Composer and Int.
     */
    internal var lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-88494156, false, `ComposableSingletons$ProfileScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1798954100, false, `ComposableSingletons$ProfileScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-508613101, false, `ComposableSingletons$ProfileScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-462945014, false, `ComposableSingletons$ProfileScreenKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(2053303432, false, `ComposableSingletons$ProfileScreenKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1803305555, false, `ComposableSingletons$ProfileScreenKt$11`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    internal var lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1100297962, false, `ComposableSingletons$ProfileScreenKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(129391298, false, `ComposableSingletons$ProfileScreenKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(852466575, false, `ComposableSingletons$ProfileScreenKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_6: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1323488819, false, `ComposableSingletons$ProfileScreenKt$15`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-1197419071, false, `ComposableSingletons$ProfileScreenKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-646912571, false, `ComposableSingletons$ProfileScreenKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Last of the receiver-less slots; its block class is referenced through its INSTANCE, so the
     * same object backs every use of this field.
     */
    internal var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-680460808, false, `ComposableSingletons$ProfileScreenKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
}
