// Stand-in for the VTM map library (org.oscim, vtm-jts): Style (obfuscated name) of vector drawables.
package org.oscim.layers.a.a;

import org.oscim.backend.canvas.Paint;

public class f {
    public final int strokeColor;
    public final float strokeWidth;
    public final Paint.Cap cap;
    public final int fillColor;
    public final int generalization;
    public final double buffer;

    private f(a b) {
        strokeColor = b.strokeColor;
        strokeWidth = b.strokeWidth;
        cap = b.cap;
        fillColor = b.fillColor;
        generalization = b.generalization;
        buffer = b.buffer;
    }

    /** A new builder. */
    public static a b() {
        return new a();
    }

    /** Style builder. */
    public static class a {
        private int strokeColor = 0xff000000;
        private float strokeWidth = 1;
        private Paint.Cap cap = Paint.Cap.BUTT;
        private int fillColor = 0x00000000;
        private int generalization;
        private double buffer = 1;

        public a a(int color) {
            strokeColor = color;
            return this;
        }

        public a a(float width) {
            strokeWidth = width;
            return this;
        }

        public a a(Paint.Cap cap) {
            this.cap = cap;
            return this;
        }

        public a b(int color) {
            fillColor = color;
            return this;
        }

        public a c(int generalization) {
            this.generalization = generalization;
            return this;
        }

        public a a(double buffer) {
            this.buffer = buffer;
            return this;
        }

        public f a() {
            return new f(this);
        }
    }
}
