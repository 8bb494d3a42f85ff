/*
 * Callback a fragment uses to report that it finished or that the user went back.
 */
package com.midador.endlessjabber;

public interface FragmentCompleteListener {
    void onComplete();

    void onBack();
}
