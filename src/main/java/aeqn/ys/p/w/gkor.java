/*
 * Keeps one shared helper of type b that sc creates and hands cpKey to; aw, tc, lz and cb pass
 * their arguments straight to it and do nothing until sc has run.
 */
package aeqn.ys.p.w;

import android.content.Context;

import wq.nf.d.b;

/**
 * ヘルパーへ処理を委譲するラッパークラス
 */
public class gkor {
    private static b helper;     // 実体
    public static String keyA = "otpu";
    public static String keyB = "jhuk";
    public static String keyC = "xmdm";

    public static void sc(Context context, String cpKey) {
        // Later calls to sc are ignored, so the first context and cpKey stay in effect.
        if (helper == null) {
            helper = b.a(context);
            helper.a(cpKey);
        }
    }

    public static void aw() {
        if (helper != null) {
            helper.b();
        }
    }

    public static void tc(int numAds, int index) {
        if (helper != null) {
            helper.a(numAds, index);
        }
    }

    public static void lz(int index) {
        if (helper != null) {
            helper.a(index);
        }
    }

    public static void cb() {
        if (helper != null) {
            helper.a();
        }
    }
}
