/*
 * Holds the fixed composable lambdas used by the diary detail screen. Each one is built once when
 * the class loads and is then shared by every caller. Each field wraps a body in Compose's
 * composableLambdaInstance under its own integer key, and the getters below hand out those same
 * objects. Function2 fields take a Composer and an Integer. Function3 fields also take a RowScope
 * receiver, so only those fit slots whose content runs inside a row. No method here builds a new
 * lambda; callers get whatever object the static field currently holds.
 */
package sg.weltevio.next.ui.screens;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * The class has no instance fields. Every getter reads a static field, so INSTANCE or any other
 * instance returns the same objects.
 */
public final class ComposableSingletons$DiaryDetailScreenKt {

    /**
     * Static initializers run in textual order, so INSTANCE exists before any lambda field is
     * assigned. No getter depends on that order.
     */
    public static final ComposableSingletons$DiaryDetailScreenKt INSTANCE = new ComposableSingletons$DiaryDetailScreenKt();

    /**
     * The first argument is the key Compose uses for this lambda's group, and false turns the
     * tracked flag off. All 22 fields use distinct keys. Field numbers do not follow the body
     * class suffixes: lambda_1 wraps $1, lambda_2 wraps $12 and lambda_10 wraps $2. Find a field's
     * body by the class it references, not by its number.
     */
    public static Function2<Composer, Integer, Unit> lambda_1 = (Function2) ComposableLambdaKt.composableLambdaInstance(181683726, false, ComposableSingletons$DiaryDetailScreenKt$1.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_2 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1784158129, false, ComposableSingletons$DiaryDetailScreenKt$12.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_3 = (Function2) ComposableLambdaKt.composableLambdaInstance(64045215, false, ComposableSingletons$DiaryDetailScreenKt$16.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_4 = (Function2) ComposableLambdaKt.composableLambdaInstance(-289728490, false, ComposableSingletons$DiaryDetailScreenKt$17.INSTANCE);

    /**
     * This is the first Function3 field. Its body receives a RowScope receiver, so it can only go
     * where row-scoped content is expected. lambda_17, lambda_18 and lambda_20 have the same
     * shape.
     */
    public static Function3<RowScope, Composer, Integer, Unit> lambda_5 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1269955032, false, ComposableSingletons$DiaryDetailScreenKt$18.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_6 = (Function2) ComposableLambdaKt.composableLambdaInstance(1771056380, false, ComposableSingletons$DiaryDetailScreenKt$19.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_7 = (Function2) ComposableLambdaKt.composableLambdaInstance(404790904, false, ComposableSingletons$DiaryDetailScreenKt$20.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_8 = (Function2) ComposableLambdaKt.composableLambdaInstance(1297167571, false, ComposableSingletons$DiaryDetailScreenKt$21.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_9 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1895312049, false, ComposableSingletons$DiaryDetailScreenKt$22.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_10 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1920722254, false, ComposableSingletons$DiaryDetailScreenKt$2.INSTANCE);

    /**
     * From here through lambda_17, each body comes from a getter on a separate class rather than
     * from a nested INSTANCE. That getter runs during this class's static initialization, so its
     * class loads at the same time.
     */
    public static Function2<Composer, Integer, Unit> lambda_11 = (Function2) ComposableLambdaKt.composableLambdaInstance(851911214, false, ComposableSingletonsDiaryDetailScreen3Kt.getComposableSingletonsDiaryDetailScreen3());

    public static Function2<Composer, Integer, Unit> lambda_12 = (Function2) ComposableLambdaKt.composableLambdaInstance(-526846565, false, ComposableSingletonsDiaryDetailScreen4Kt.getComposableSingletonsDiaryDetailScreen4());

    public static Function2<Composer, Integer, Unit> lambda_13 = (Function2) ComposableLambdaKt.composableLambdaInstance(1094192663, false, ComposableSingletonsDiaryDetailScreen5Kt.getComposableSingletonsDiaryDetailScreen5());

    public static Function2<Composer, Integer, Unit> lambda_14 = (Function2) ComposableLambdaKt.composableLambdaInstance(-998843974, false, ComposableSingletonsDiaryDetailScreen6Kt.getComposableSingletonsDiaryDetailScreen6());

    public static Function2<Composer, Integer, Unit> lambda_15 = (Function2) ComposableLambdaKt.composableLambdaInstance(622195254, false, ComposableSingletonsDiaryDetailScreen7Kt.getComposableSingletonsDiaryDetailScreen7());

    public static Function2<Composer, Integer, Unit> lambda_16 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1470841383, false, ComposableSingletonsDiaryDetailScreen8Kt.getComposableSingletonsDiaryDetailScreen8());

    public static Function3<RowScope, Composer, Integer, Unit> lambda_17 = (Function3) ComposableLambdaKt.composableLambdaInstance(-452341573, false, ComposableSingletonsDiaryDetailScreen9Kt.getComposableSingletonsDiaryDetailScreen9());

    /**
     * The remaining fields wrap nested INSTANCE bodies again: $10, $11, $13, $14 and $15, in field
     * order.
     */
    public static Function3<RowScope, Composer, Integer, Unit> lambda_18 = (Function3) ComposableLambdaKt.composableLambdaInstance(-525926151, false, ComposableSingletons$DiaryDetailScreenKt$10.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_19 = (Function2) ComposableLambdaKt.composableLambdaInstance(179445012, false, ComposableSingletons$DiaryDetailScreenKt$11.INSTANCE);

    public static Function3<RowScope, Composer, Integer, Unit> lambda_20 = (Function3) ComposableLambdaKt.composableLambdaInstance(895624823, false, ComposableSingletons$DiaryDetailScreenKt$13.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_21 = (Function2) ComposableLambdaKt.composableLambdaInstance(509952082, false, ComposableSingletons$DiaryDetailScreenKt$14.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_22 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1987564751, false, ComposableSingletons$DiaryDetailScreenKt$15.INSTANCE);

    /**
     * Each getter returns the current value of its static field directly, with no copying or lazy
     * creation. Repeated calls therefore yield the same object unless something assigns a new
     * value to the field.
     */
    public final Function2<Composer, Integer, Unit> getLambda_1$app_pushFullRelease() {
        return lambda_1;
    }

    public final Function2<Composer, Integer, Unit> getLambda_10$app_pushFullRelease() {
        return lambda_10;
    }

    public final Function2<Composer, Integer, Unit> getLambda_11$app_pushFullRelease() {
        return lambda_11;
    }

    public final Function2<Composer, Integer, Unit> getLambda_12$app_pushFullRelease() {
        return lambda_12;
    }

    public final Function2<Composer, Integer, Unit> getLambda_13$app_pushFullRelease() {
        return lambda_13;
    }

    public final Function2<Composer, Integer, Unit> getLambda_14$app_pushFullRelease() {
        return lambda_14;
    }

    public final Function2<Composer, Integer, Unit> getLambda_15$app_pushFullRelease() {
        return lambda_15;
    }

    public final Function2<Composer, Integer, Unit> getLambda_16$app_pushFullRelease() {
        return lambda_16;
    }

    /**
     * Like getLambda_18, getLambda_20 and getLambda_5, this getter's return type is Function3
     * because the field it returns is typed with a RowScope receiver.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda_17$app_pushFullRelease() {
        return lambda_17;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_18$app_pushFullRelease() {
        return lambda_18;
    }

    public final Function2<Composer, Integer, Unit> getLambda_19$app_pushFullRelease() {
        return lambda_19;
    }

    /**
     * The getters are ordered by their names as text, not by number. That is why 2 follows 19 here
     * and 20 through 22 follow it.
     */
    public final Function2<Composer, Integer, Unit> getLambda_2$app_pushFullRelease() {
        return lambda_2;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_20$app_pushFullRelease() {
        return lambda_20;
    }

    public final Function2<Composer, Integer, Unit> getLambda_21$app_pushFullRelease() {
        return lambda_21;
    }

    public final Function2<Composer, Integer, Unit> getLambda_22$app_pushFullRelease() {
        return lambda_22;
    }

    public final Function2<Composer, Integer, Unit> getLambda_3$app_pushFullRelease() {
        return lambda_3;
    }

    public final Function2<Composer, Integer, Unit> getLambda_4$app_pushFullRelease() {
        return lambda_4;
    }

    /**
     * This getter returns the row-scoped lambda_5, which wraps body $18. Passing it where a
     * Function2 is expected would not compile.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda_5$app_pushFullRelease() {
        return lambda_5;
    }

    public final Function2<Composer, Integer, Unit> getLambda_6$app_pushFullRelease() {
        return lambda_6;
    }

    public final Function2<Composer, Integer, Unit> getLambda_7$app_pushFullRelease() {
        return lambda_7;
    }

    public final Function2<Composer, Integer, Unit> getLambda_8$app_pushFullRelease() {
        return lambda_8;
    }

    /**
     * This is the last getter. Under the same text ordering, 9 sorts after 8 and after every
     * number from 10 to 22.
     */
    public final Function2<Composer, Integer, Unit> getLambda_9$app_pushFullRelease() {
        return lambda_9;
    }
}
