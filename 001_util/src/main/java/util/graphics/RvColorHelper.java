/*
 * Converts colours between packed int pixels, channel arrays, AWT Colors and Col3f float triples,
 * and turns surface normals and light directions into brightness factors. The gamma path scales
 * each 0..1 channel to a lookup index, maps it through a table, and can then tint the result by a
 * basis colour. The shading methods compute one scalar intensity (from one light, a weighted list
 * of lights, or a Phong sum) and multiply a colour's RGB by it, dropping alpha. Helpers for text
 * output, rainbow palettes, transparency and hex parsing share no state.
 */
package util.graphics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import rv3D.NotNull;

import tuples.Col3f;
import tuples.Vector3;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvColorHelper
{
	public static int[] intToRGBA(int rgba)
	{
		return new int[] { RvColorHelper.getRed(rgba), RvColorHelper.getGreen(rgba), RvColorHelper.getBlue(rgba),
				RvColorHelper.getAlpha(rgba) };
	}

	public static int getRed(int rgb)
	{
		return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.RED);
	}

	public static int getGreen(int rgb)
	{
		return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.GREEN);
	}

	public static int getBlue(int rgb)
	{
		return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.BLUE);
	}

	public static int getAlpha(int rgb)
	{
		return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.ALPHA);
	}

	/**
	 * Components are shifted and added without masking, so each must lie in 0..255 or it spills
	 * into the next byte; red 1, green 2, blue 3 gives 0x010203, and the top byte stays 0.
	 */
	public static int RgbToInt(int red, int green, int blue)
	{
		int rgb = red;
		rgb = (rgb << 8) + green;
		rgb = (rgb << 8) + blue;
		return rgb;
	}

	/**
	 * Each channel is truncated to an index (0.5 gives 127), so the table needs at least 256
	 * entries and channels must lie in 0..1 or the lookup goes out of bounds. Table values above
	 * 255 saturate to 1 after division, and a non-null basis multiplies each channel.
	 */
	public static Col3f getAppliedColor(Col3f srcColor, Col3f basisColor, int[] gamma_LUT)
	{
		int red = (int) (255f * srcColor.x);
		int green = (int) (255f * srcColor.y);
		int blue = (int) (255f * srcColor.z);

		red = gamma_LUT[red];
		green = gamma_LUT[green];
		blue = gamma_LUT[blue];

		float colR = red / 255f;
		float colG = green / 255f;
		float colB = blue / 255f;
		if (colR > 1f) colR = 1f;
		if (colG > 1f) colG = 1f;
		if (colB > 1f) colB = 1f;
		
		Col3f col = null;
		if(basisColor != null)
		{
			col = new Col3f(colR*basisColor.x, colG*basisColor.y, colB*basisColor.z);
		}
		else
		{
			col = new Col3f(colR, colG, colB);
		}
		return col;
	}
	
	public static Col3f[] getAppliedColor(Col3f[] srcColors, Col3f basisColor, int[] gamma_LUT) 
	{
		// One result per source, in the same order; a null basis yields untinted gamma-mapped
		// colours.
		Col3f[] appliedCols = new Col3f[srcColors.length];
		
		int appliedIndex = 0;
		
		for(Col3f srcColor : srcColors)
		{
			appliedCols[appliedIndex] = getAppliedColor(srcColor, basisColor, gamma_LUT);
			appliedIndex++;
		}
		
		return appliedCols;
	}
	
	/**
	 * Same gamma mapping as getAppliedColor, but written into the existing Col3f objects of
	 * appliedColors instead of new ones. Targets are touched only when basisColor is non-null;
	 * with a null basis the array is left as it was.
	 */
	public static void applyColors(Col3f[]srcColors,
			Col3f basisColor, int[] gamma_LUT,
			Col3f[] appliedColors) 
	{
		for (int i = 0; i < srcColors.length; i++)
		{
			int red = (int) (255f * srcColors[i].x);
			int green = (int) (255f * srcColors[i].y);
			int blue = (int) (255f * srcColors[i].z);

			red = gamma_LUT[red];
			green = gamma_LUT[green];
			blue = gamma_LUT[blue];

			float colR = red / 255f;
			float colG = green / 255f;
			float colB = blue / 255f;
			if (colR > 1f) colR = 1f;
			if (colG > 1f) colG = 1f;
			if (colB > 1f) colB = 1f;
			if (basisColor != null)
			{
				try 
				{
					// TODO : comprendre quand est-ce que appliedColors[i] devient null !!! 
					appliedColors[i].x = colR * basisColor.x;
					appliedColors[i].y = colG * basisColor.y;
					appliedColors[i].z = colB * basisColor.z;
				} 
				catch (Exception e)
				{
					Rvlog.logger.debug(e.getMessage());
				}
			}
		}
	}

	public static Color getShadedColor(Color basisColor,
			Vectors.Vector3d surfelNormal, Vectors.Vector3d lightDirection,
			Vectors.Vector3d eyeDirection)
	{
		return getShadedColor(basisColor.getRGB(), surfelNormal, lightDirection, eyeDirection);
	}

	/**
	 * A null normal keeps intensity 1, so the colour comes back unchanged apart from losing alpha.
	 */
	public static Color getShadedColor(int basisColor,
		Vectors.Vector3d surfelNormal, Vectors.Vector3d lightDirection,
		Vectors.Vector3d eyeDirection)
	{
		double intensityWhenUnlit = 0.20;	// niveau de lumiere ambiante
		double intensityLightInfluence = 1;
		double intensity = 1;

		if (surfelNormal != null)
		{
			// A normal facing the eye (dot product zero or more) gives intensity 0, which makes
			// the colour black.
			if (eyeDirection != null && RvUtilGeom.produitScalaire(surfelNormal, eyeDirection) >= 0) {
				// la face est tournee vers l'extérieur, elle n'est jamais eclairee
				// et ne doit jamais etre grisatre
				intensity = 0;
			}
			else
			{
				double scal = RvUtilGeom.produitScalaire(surfelNormal, lightDirection);
				// Only light arriving against the normal counts: a dot of -0.5 gives influence 0.5
				// and intensity 0.2 + 0.8 * 0.5 = 0.6, while a non-negative dot leaves the ambient
				// 0.2.
				intensityLightInfluence = (scal >= 0) ? 0
					: Math.abs(scal);
				intensity = intensityWhenUnlit + (1 - intensityWhenUnlit) * intensityLightInfluence;
			}
		}
		int r = getRed(basisColor);
		int g = getGreen(basisColor);
		int b = getBlue(basisColor);

		// Channels are truncated after scaling, so an intensity of 0.6 turns red 200 into 120.
		Color shadedColor = new Color((int) (intensity * r), (int) (intensity * g), (int) (intensity * b));
		return shadedColor;
	}

	public static Color getGouraudShadedColor(int basisColor,
		Vector3 surfelNormal, Vector3 lightDirection)
	{
		List<Pair<Vector3, Double>> lightDirAndIntensities = new ArrayList<Pair<Vector3,Double>>();
		// Wraps the single light as a weight-1.0 entry so both overloads share one code path.
		lightDirAndIntensities.add(new Pair<Vector3,Double>(lightDirection, new Double(1.0)));
		return getGouraudShadedColor(basisColor, surfelNormal, lightDirAndIntensities);
	}
	
	public static Color getGouraudShadedColor(int basisColor,
			Vector3 surfelNormal, List<Pair<Vector3, Double>> lightDirAndIntensities)
		{
			double intensityWhenUnlit = 0.20;	// niveau de lumiere ambiante
			double intensity = 1;
			
			if (surfelNormal != null)
			{
				// The summed light is clamped between the ambient 0.2 and 1.
				intensity = getGouraudLikeIntensity(surfelNormal, lightDirAndIntensities, intensityWhenUnlit, 1);
			}
			int r = getRed(basisColor);
			int g = getGreen(basisColor);
			int b = getBlue(basisColor);

			Color shadedColor = new Color((int) (intensity * r), (int) (intensity * g), (int) (intensity * b));
			return shadedColor;
		}
		
	
	// calcul de intensité pour appliquer par la suite un interpolateur de Gouraud
	// sur la couleur
	public static double getPhongIntensity(
		double matka, double matkd, double matks, double matshininess,
		double ia, double id, double is,
		double Nx, double Ny, double Nz, 
		double Lx, double Ly, double Lz, 
		double Vx, double Vy, double Vz)
	{
		// equations de Phong : I = Ia + Id + Is
		// 1/ Vecteur R : symetrique de L dans le planN= de la surface
		
		double dotLN = RvUtilGeom.produitScalaire(Nx, Ny, Nz, Lx, Ly, Lz);
		// R = 2(L·N)N − L is L mirrored about N, which assumes N has unit length.
		double Rx = 2*dotLN * Nx - Lx;
		double Ry = 2*dotLN * Ny - Ly;
		double Rz = 2*dotLN * Nz - Lz;
		
		// 2/ Intensité reflechie I = Ia + Id + Is
		// 2.1 Intéret ambiant : Ia= ka * ia ; ia est l'intensité diffuse de
		// la scene considérée uniforme
		double Ia = ia*matka;
		// 2.2 Intéret rompu (diffus) Id = kd*id*(L . N) ; id = intensité de la
		// lumière ponctuelle incidente
		// V vecteur de vue
		double dotRV = RvUtilGeom.produitScalaire(Rx, Ry, Rz, Vx, Vy, Vz);
		// The diffuse term uses L·N as it is, with no clamp, so a negative dot lowers the total.
		double Id = id*matkd * dotLN;
		// 2.3 interet speculaire reflechi ks * is * (R . V)^n
		double pow = Math.pow(Math.max(0, dotRV), matshininess);
		double Is = is*matks * pow;
		
		// The sum is not clamped and may go outside 0..1.
		double I = Ia + Id + Is;
		return I;
	}
	
	public static double getGouraudLikeIntensity(
		double Nx, double Ny, double Nz, 
		double Vx, double Vy, double Vz,
		double Imin, double Imax)
	{
		double scal = RvUtilGeom.produitScalaire(Nx, Ny, Nz, Vx, Vy, Vz);
		// With Imin 0.2, Imax 1 and a dot of 0.5, this returns 0.2 + 0.8 * 0.5 = 0.6; there is no
		// upper clamp if the vectors are longer than unit length.
		if(scal < 0)return Imin;
		return Imin + (Imax-Imin)*scal;
	}
	
	public static double getGouraudLikeIntensity(
			@NotNull Vector3 normal, 
			Vector3 lightDir,
			double Imin, double Imax)
		{
			// A missing light means full brightness. The direction is negated, so a light shining
			// onto the surface, against the normal, gives a positive dot.
			if (lightDir == null) return Imax;
			return getGouraudLikeIntensity(normal.xd(), normal.yd(), normal.zd(), -lightDir.xd(), -lightDir.yd(),
					-lightDir.zd(), Imin, Imax);
		}
	
	public static double getGouraudLikeIntensity(
		@NotNull Vector3 normal, 
		List<Pair<Vector3,Double>> lightDirAndIntensities,
		double Imin, double Imax)
	{
		if (RvUtil.isNullOrEmpty(lightDirAndIntensities))
		{
			return Imax;
		}
		double intensity = 0;
		for(Pair<Vector3,Double> lightSource : lightDirAndIntensities)
		{
			// Each light adds between 0 and its own weight, from a floor of 0 and a ceiling of
			// that weight.
			intensity += getGouraudLikeIntensity(normal, lightSource.getKey(), 0, lightSource.getValue());
		}
		// Two weight-1 lights that both face the surface fully sum to 2, which is clamped down to
		// Imax.
		return Math.max(Imin, Math.min(intensity, Imax));
	}
	
	public static String rgbToString(Color color)
	{
		StringBuilder builder = new StringBuilder();
		// A null colour gives an empty string; otherwise the output looks like "255 128 0".
		if(color != null)
		{
			builder.append(color.getRed());
			builder.append(" ");
			builder.append(color.getGreen());
			builder.append(" ");
			builder.append(color.getBlue());
		}
		return builder.toString();		
	}

	public static String argbToString(Color color)
	{
		StringBuilder builder = new StringBuilder();
		if(color != null)
		{
			// Alpha comes first, as in "255 255 128 0".
			builder.append(color.getAlpha());
			builder.append(" ");
			builder.append(rgbToString(color));
		}
		return builder.toString();		
	}

	public static Color[] rainbow(int n) 
	{
		Color[] result = new Color[n];
		for (int i = 0; i < n; ++i) 
		{
			// Hue runs from 0 to 1 in steps of 1/(n-1); n = 3 gives hues 0, 0.5 and 1, and in HSB
			// the first and last are both red.
			result[i] = Color.getHSBColor((float)i / (n - 1), 1.0f, 1.0f);
		}
		return result;
	}

	public static int colorToRGB(int alpha, int red, int green, int blue)
	{
		
		// Packs alpha, red, green and blue without masking; alpha 255 with all other channels 0
		// gives 0xFF000000, which is a negative int.
		int newPixel = 0;
		newPixel += alpha;
        newPixel = newPixel << 8;
        newPixel += red; 
        newPixel = newPixel << 8;
        newPixel += green; 
        newPixel = newPixel << 8;
        newPixel += blue;
       return newPixel;
	}

	public static boolean isOpaqueConsistency(float transparencyValue)
	{
		// Only a transparency of exactly 0 counts as opaque.
		if (transparencyValue == 0) return true;
		return false;
	}
	
	public static float opacityToTransparency(int alpha)
	{
		alpha = RvUtil.clamp(alpha, 0, 255);
		// After clamping, alpha 255 gives transparency 0 and alpha 0 gives 1.
		return 1 - (alpha / 255f);
	}

	public static int transparencyToOpacity(final float t)
	{
		float _t = RvUtil.clamp(t, 0f, 1f);
		// The result is truncated, so a transparency of 0.5 gives 127.
		return (int)((1 - _t) * 255f);
	}
	
	public static Color hexToColor(final String hexText)
	{
		// Returns null for null or empty text. Color.decode goes through Integer.decode, so "#",
		// "0x" and octal forms are accepted; unparsable text is logged as an error and also gives
		// null.
		if (RvUtil.isNullOrEmpty(hexText)) return null;
		try
		{
			return Color.decode(hexText);
		}
		catch (NumberFormatException e)
		{
			Rvlog.logger.error(e.getMessage());
			return null;
		}	
	}
}
