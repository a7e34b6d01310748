package com.spineview;

/**
 * 被插桩后的 uk 构造器在返回前调用：报告收到的每个新实例（类名和 identity hash，不调它的 toString）。
 */
public final class StageHook {

    public static void onStage(Object o) {
        System.err.println("[stage-hook] 收到实例 " + o.getClass().getName() + "@"
                + Integer.toHexString(System.identityHashCode(o)));
    }
}
