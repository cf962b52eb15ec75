/*
 * Holds one color as RGBA channel values plus hue, saturation and brightness.
 */
package unnamed;

class ColorParams
{
	int red = 0;
	int green = 0;
	int blue = 255;
	int alpha = 255;
	float hue;
	float saturation;
	float brightness;
}
