/*
 * Applies a square weighted kernel to a bitmap, one output pixel per 3x3 neighbourhood. A caller
 * builds the matrix, fills it with setAll or applyConfig, sets Factor and Offset, then passes it
 * to computeConvolution3x3. For each colour channel, that method weights the nine neighbours,
 * divides the sum by Factor, adds Offset, clamps the result to 0..255 and writes it at the
 * neighbourhood centre, keeping the centre's alpha.
 */
package com.mukesh.image_processing;

import android.graphics.Bitmap;
import android.graphics.Color;

class ConvolutionMatrix {
    private static final int SIZE = 3;

    /**
     * Indexed as Matrix[column offset][row offset], matching how pixels is filled below.
     */
    double[][] Matrix;
    double Factor = 1;
    double Offset = 1;

    /**
     * setAll and applyConfig always walk SIZE by SIZE, so a size below 3 makes them throw
     * ArrayIndexOutOfBoundsException.
     */
    ConvolutionMatrix(int size) {
        Matrix = new double[size][size];
    }

    void setAll(double value) {
        for (int x = 0; x < SIZE; ++x) {
            for (int y = 0; y < SIZE; ++y) {
                Matrix[x][y] = value;
            }
        }
    }

    void applyConfig(double[][] config) {
        for (int x = 0; x < SIZE; ++x) {
            // Each config row must hold at least SIZE values, or arraycopy throws.
            System.arraycopy(config[x], 0, Matrix[x], 0, SIZE);
        }
    }

    static Bitmap computeConvolution3x3(Bitmap bitmap, ConvolutionMatrix matrix) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());

        int A, R, G, B;
        int sumR, sumG, sumB;
        int[][] pixels = new int[SIZE][SIZE];

        // Loop bounds stop two short of each edge, so centres run from 1 to width-2 and height-2.
        // For a 5x5 image, x and y take 0..2 and write centres 1..3, while the one-pixel border of
        // newBitmap stays as createBitmap made it.
        for (int y = 0; y < height - 2; ++y) {
            for (int x = 0; x < width - 2; ++x) {
                // get pixel matrix
                for (int i = 0; i < SIZE; ++i) {
                    for (int j = 0; j < SIZE; ++j) {
                        // i steps along x and j along y, so pixels[i][j] lines up with
                        // Matrix[i][j].
                        pixels[i][j] = bitmap.getPixel(x + i, y + j);
                    }
                }
                // get alpha of center pixel
                A = Color.alpha(pixels[1][1]);
                // init color sum
                sumR = sumG = sumB = 0;
                // get sum of RGB on matrix
                for (int i = 0; i < SIZE; ++i) {
                    for (int j = 0; j < SIZE; ++j) {
                        // The sums are int, so each compound addition casts the double result back
                        // to int and drops any fraction before the next term is added.
                        sumR += (Color.red(pixels[i][j]) * matrix.Matrix[i][j]);
                        sumG += (Color.green(pixels[i][j]) * matrix.Matrix[i][j]);
                        sumB += (Color.blue(pixels[i][j]) * matrix.Matrix[i][j]);
                    }
                }
                // get final Red
                R = (int)(sumR / matrix.Factor + matrix.Offset);
                if (R < 0) {
                    R = 0;
                } else if (R > 255) {
                    R = 255;
                }
                // get final Green
                G = (int)(sumG / matrix.Factor + matrix.Offset);
                if (G < 0) {
                    G = 0;
                } else if (G > 255) {
                    G = 255;
                }
                // get final Blue
                B = (int)(sumB / matrix.Factor + matrix.Offset);
                if (B < 0) {
                    B = 0;
                } else if (B > 255) {
                    B = 255;
                }
                // apply new pixel
                newBitmap.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
            }
        }
        // final image
        return newBitmap;
    }
}
