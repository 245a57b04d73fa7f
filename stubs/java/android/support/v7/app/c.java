// Stand-in for appcompat-v7's shrunk name of AlertDialog; its nested builder c.a hands on to the
// real android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    /**
     * AlertDialog.Builder under its shrunk names. The field a stands for the builder's params: the
     * callers set the negative button through a.l (text) and a.n (listener) and read the context
     * from a.a.
     */
    public static class a extends AlertDialog.Builder {
        public final Params a;

        public a(Context context) {
            super(context);
            this.a = new Params(this.getContext());
        }

        /** setTitle(int). */
        public a a(int titleId) {
            this.setTitle(titleId);
            return this;
        }

        /** setMessage(CharSequence). */
        public a b(CharSequence message) {
            this.setMessage(message);
            return this;
        }

        /** setView(View). */
        public a a(View view) {
            this.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public a a(DialogInterface.OnClickListener listener) {
            this.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setOnCancelListener(listener). */
        public a a(DialogInterface.OnCancelListener listener) {
            this.setOnCancelListener(listener);
            return this;
        }

        /** create(), with the negative button set in the params. */
        public AlertDialog a() {
            if(this.a.l != null) {
                this.setNegativeButton(this.a.l, this.a.n);
            }
            return this.create();
        }
    }

    /** The fields of the builder's params (AlertController.AlertParams) that callers touch. */
    public static class Params {
        /** mContext. */
        public final Context a;
        /** mNegativeButtonText. */
        public CharSequence l;
        /** mNegativeButtonListener. */
        public DialogInterface.OnClickListener n;

        Params(Context context) {
            this.a = context;
        }
    }
}
