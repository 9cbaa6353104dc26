package com.afollestad.materialdialogs.internal.list;

import java.util.List;

import annotations.NonNull2;
import annotations.Nullable2;

/**
 * Index-array methods take non-null arrays; k takes a nullable selection.
 */
public interface b_2<IT, SL> {
    void a(@NonNull2 int[] indices);

    void c();

    void d();

    void e(@NonNull2 int[] indices);

    void f();

    void g();

    int getItemCount();

    void h(@NonNull2 int[] indices);

    void i(@NonNull2 int[] indices);

    boolean j(int index);

    void k(@NonNull2 List<? extends IT> items, @Nullable2 SL selection);

    /**
     * Static helper for calling k with a defaulted selection argument.
     */
    final class a_2 {
        // Passes a null selection when bit 2 of the mask marks it as defaulted.
        public static void a(b_2 adapter, List items, Object selection, int mask, Object marker) {
            // Any non-null marker is rejected before the adapter is touched, so k is never reached
            // then.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: replaceItems");
            } else {
                if ((mask & 2) != 0) {
                    selection = null;
                }

                adapter.k(items, selection);
            }
        }
    }
}
