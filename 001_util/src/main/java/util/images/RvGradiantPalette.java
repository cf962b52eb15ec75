/*
 * Maps a number to a color on a hue ring and draws a matching legend. The constructor fills three
 * 1530-entry channel tables that run red, yellow, green, cyan, blue, magenta and back toward red.
 * It then pairs seven pivot positions on that ring with seven threshold values. getColor
 * interpolates between the two thresholds around a value, and createLegend paints the ring as a
 * strip with each threshold labelled. The arguments are expected in ascending order, from
 * valMagentaLow to valMagentaHigh.
 */
package util.images;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import tuples.Points;

import util.graphics.RvUtilJava2D;
import util.units.UnitOfLength;

public class RvGradiantPalette{

    private int size;
	private int[] reds;
	private int[] greens;
	private int[] blues;
    private int indexRed;
    private int indexYellow;
    private int indexGreen;
    private int indexCyan;
    private int indexBlue;
    private int indexMagenta;
    private float[] thresholds=new float[7];
    private int[] pivotIndices=new int[7];
    private BufferedImage legend;

    /**
     * Returns the 500-pixel-high legend built by the constructor; calling createLegend builds a
     * new image without replacing this one.
     */
    public BufferedImage getLegend() {
        return legend;
    }

    public RvGradiantPalette(float valMagentaLow,float valBlue,float valCyan,  float valGreen, float valYellow, float valRed, float valMagentaHigh){
        //Red to Yellow to Green to Cyan to Blue to Magenta and back towards Red
        //1530 entries
        size=6*255;

        // Together the three arrays hold one RGB color per ring position, and entry 0 is pure red.
        reds=new int[size];
        greens=new int[size];
        blues=new int[size];

        int index=0;
        reds[index]=255;
        greens[index]=0;
        blues[index]=0;
        indexRed=index;
        for(int i=1;i<=255;i++){
            index++;
            reds[index]=255;
            greens[index]=i;
            blues[index]=0;
        }

        // After the first ramp the index is 255, pure yellow. Each following ramp adds 255, which
        // puts green at 510, cyan at 765, blue at 1020 and magenta at 1275.
        indexYellow=index;
        for(int i=1;i<=255;i++){

            index++;
            reds[index]=255-i;
            greens[index]=255;
            blues[index]=0;
        }
        indexGreen=index;

        for(int i=1;i<=255;i++){
            index++;
            reds[index]=0;
            greens[index]=255;
            blues[index]=i;
        }
        indexCyan=index;


        for(int i=1;i<=255;i++){
            index++;
            reds[index]=0;
            greens[index]=255-i;
            blues[index]=255;
        }
        indexBlue=index;
        for(int i=1;i<=255;i++){
            index++;
            reds[index]=i;
            greens[index]=0;
            blues[index]=255;
        }
        //Magenta again.
        indexMagenta=index;

        //Magenta back towards Red (Red itself is index 0)
        for(int i=1;i<=254;i++){
            // This loop runs only 254 steps, ending at index 1529 = size − 1, because one more
            // step would be pure red, which is already entry 0.
            index++;
            reds[index]=255;
            greens[index]=0;
            blues[index]=255-i;
        }

        // Magenta is also placed one ring length below itself, at 1275 − 1530 = −255. The top
        // interval then runs from magenta through the tail entries into red at 0, instead of
        // backwards through the whole ring.
        pivotIndices[0]=indexMagenta-size;
        pivotIndices[1]=indexRed;
        pivotIndices[2]=indexYellow;
        pivotIndices[3]=indexGreen;
        pivotIndices[4]=indexCyan;
        pivotIndices[5]=indexBlue;
        pivotIndices[6]=indexMagenta;

        // Stored in reverse argument order so that index i pairs with pivotIndices[i]: the highest
        // value with the wrapped magenta, the lowest with magenta at 1275.
        thresholds[0]=valMagentaHigh;
        thresholds[1]=valRed;
        thresholds[2]=valYellow;
        thresholds[3]=valGreen;
        thresholds[4]=valCyan;
        thresholds[5]=valBlue;
        thresholds[6]=valMagentaLow;
        
        int legendHeight = 500;
        this.legend=createLegend(legendHeight);
    }



    /**
     * With offsetAllowed 1 the thresholds are −30, −10, −1, 0, 1, 10 and 30.
     */
    public RvGradiantPalette(float offsetAllowed){
        this(-30f*offsetAllowed,-10f*offsetAllowed,-1f*offsetAllowed,
        0f, 1f*offsetAllowed, 10f*offsetAllowed, 30f*offsetAllowed);
    }

    
    public Color getColor(double val){
        float valToTest=(float)val;
            // Clamping makes one interval match when the thresholds are ordered. A NaN input stays
            // NaN, matches no interval and returns null.
            valToTest=Math.max(valToTest, this.thresholds[6]);
            valToTest=Math.min(valToTest, this.thresholds[0]);

            //Finding the appropriate threshold
            for(int i=0;i<thresholds.length-1;i++){
                float valMin=thresholds[i+1];
                float valMax=thresholds[i];
                float stepWidth=valMax-valMin;
                int indexValMin=pivotIndices[i+1];
                int indexValMax=pivotIndices[i];

                if(valToTest>=valMin && valToTest<=valMax){

                    // lambda is 0 at the upper threshold and 1 at the lower one, and adding size
                    // before the modulo maps negative positions back into the tables. Example with
                    // offset 1 and value 20: lambda = (30 − 20) / 20 = 0.5, index = −255 + 127 =
                    // −128, and (−128 + 1530) % 1530 = 1402, a magenta-to-red entry.
                    float lambda=(valMax-valToTest)/stepWidth;
                    int relatedIndex=(indexValMax+(int)(lambda*(indexValMin-indexValMax))+size)%size;

                    return new Color(reds[relatedIndex],greens[relatedIndex],blues[relatedIndex]);
                }
            }
            //Should never come here
            return null;

    }

    /** @param legendHeight returns a new legend image with the given height. Width fixed at 100*/
    public BufferedImage createLegend(int legendHeight) {
        int index0=pivotIndices[0];
        int index1=pivotIndices[6];
        // The strip spans −255 to 1275, which is 1531 rows, so magenta is both the top and the
        // bottom row; row r reads entry (r − 255 + 1530) % 1530.
        int imgSize=(index1-index0)+1;

        int imgDestHeight=legendHeight-10;
        // For height 500 the strip is 490 px tall, which gives about 0.32 px per ring position.
        float scale=(float)imgDestHeight/(float)imgSize;
        int alpha=255; //Full brightness


        BufferedImage img=new BufferedImage(1, imgSize, BufferedImage.TYPE_INT_RGB);
        for(int iRow=0; iRow<imgSize;iRow++){
            int ind=(index0+iRow+size)%size;
            int rgb=alpha << 24 | reds[ind] << 16 | greens[ind] << 8 | blues[ind];
            img.setRGB(0, iRow, rgb);
        }
        int width=100;
        BufferedImage legendImg = new BufferedImage(width,legendHeight,BufferedImage.TYPE_INT_ARGB);

        Graphics2D g=legendImg.createGraphics();
        int xImgStart=0;
        int yImgStart=10;
        int imgWidth=10;
        // The 1531-row strip is stretched into a column 10 px wide that starts 10 px below the
        // top.
        g.drawImage(img, xImgStart, yImgStart, imgWidth, imgDestHeight, null);
        Font font= new Font("Arial",Font.PLAIN, 15);
        g.setFont(font);
        AffineTransform transform=new AffineTransform();
        transform.setToIdentity();

        for(int i=0;i<pivotIndices.length;i++){
            String info=UnitOfLength.MILLIMETER.prettyPrint(UnitOfLength.Convert(thresholds[i],UnitOfLength.MILLIMETER,UnitOfLength.METRE),0);
            // Each label sits at its pivot's row in the scaled strip. The highest threshold is at
            // y 10; for height 500 the lowest is at 10 + (int)(490 / 1531 × 1530) = 499.
            int y=yImgStart+(int)(scale*(pivotIndices[i]-index0));
            Points.Point2d anchor=new Points.Point2d(xImgStart+5+imgWidth, y);
            RvUtilJava2D.drawTextLayout(g, info , anchor, font, false, Color.WHITE, Color.BLACK, 1, 0, transform);

        }

        g.dispose();

        return legendImg;
    }

}
