package galdaren.app.imagecoloreditor.editor;

import android.graphics.Color;
import android.support.annotation.NonNull;

import org.apache.commons.math3.ml.clustering.Clusterable;

/**
 * A color stored in the HSV color model. Only hue and saturation are exposed as the point
 * used for clustering; the value is kept as the third component.
 */
public class ColorPoint implements Comparable<Object>, Clusterable {
    private double[] components;

    public ColorPoint(int rgbHex) {
        components = rgbToHsv(Color.red(rgbHex), Color.green(rgbHex),Color.blue(rgbHex));
    }

    @Override
    public double[] getPoint() {
        // Returns a fresh array on each call, so callers cannot alter the stored components.
        return new double[] { components[0], components[1] };
    }

    public float[] toFloats() {
        return new float[] { (float) components[0], (float) components[1], (float) components[2] };
    }

    @Override
    public String toString() {
        //noinspection StringConcatenationMissingWhitespace
        return "START PIXEL\n" + components[0] + " " + components[1] + " " + components[2] + "\n";
    }

    // All points compare as equal
    @Override
    public int compareTo(@NonNull Object obj) {
        return 0;
    }

    @Override
    public int hashCode() {
        // Hue and saturation only, as in equals, so equal points hash alike.
        return (int) (components[0] + 100 * components[1]);
    }

    /**
     * Converts RGB to HSV.
     *
     * @return hue rounded to whole degrees (0 to 360), saturation in the range of 0.0 to 1.0
     * and value in the range of 0 to 255
     */
    private double[] rgbToHsv(int R, int G, int B) {
        float h, s, v;

        // Example: RGB (255, 128, 0) gives delta 255 and h = 128 / 255 * 60 ≈ 30.1, which rounds
        // to 30. s is 1 and v is 255.
        float min = Math.min(Math.min(R, G), B);
        float max = Math.max(Math.max(R, G), B);
        float delta = max - min;

        if (delta != 0) {
            if (max == R) {
                h = (G - B) / delta;
            }
            else if (max == G) {
                h = 2 + ((B - R) / delta);
            }
            else {
                h = 4 + ((R - G) / delta);
            }
            h *= 60;
            // A red maximum with G < B yields a negative hue. Wrap it: (255, 0, 128) gives ≈
            // -30.1, which becomes 329.9 and rounds to 330.
            if (h < 0) {
                h += 360;
            }
        } else {
            // Grays (delta 0) get hue 0, and saturation 0 below.
            h = 0;
        }

        v = max;
        // Guards black, where delta and max are both 0.
        if (max != 0) {
            s = delta / max;
        }
        else {
            s = 0;
        }

        // Only hue is rounded. A hue of 359.6 rounds to 360, which is why the range reaches 360.
        return new double[] { Math.round(h), s, v };
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColorPoint other = (ColorPoint) obj;
        // Equality uses hue and saturation only; two colors differing just in value are equal.
        if (this.getPoint()[0] != other.getPoint()[0])
            return false;
        if (this.getPoint()[1] != other.getPoint()[1])
            return false;
        return true;
    }
}
