package app.transform;

import app.util2.CircleTransform;

/**
 * Circle crop of a team logo; the same transformation as CircleTransform.
 */
public class ImageTransformation extends CircleTransform {
}
