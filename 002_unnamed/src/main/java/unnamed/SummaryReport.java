package unnamed;

public class SummaryReport extends RenderReport {
    private static final String[] strings;

    static {
        String[] decoded = new String[17];
        int count = decodeInto(decoded, 0, "", '\u0004', 63);
        decodeInto(decoded, count, "", '\u0003', 61);
        strings = decoded;
    }

    public SummaryReport(RenderJob task) { super(task); }

    public void setGain(double value) { this.gain = value; }

    @Override
    public String describe(boolean includePercentage) {
        String output = "";
        String temp = null;
        output = output + (new LocalizedMessage(strings[6]).toString() + strings[7]);

        switch (mode) {
            case DETECT:
                temp = new LocalizedMessage(strings[5]).toString() + " ";
                output = output + temp; break;
            case TEXTURING:
                temp = new LocalizedMessage(strings[1]).toString() + " ";
                output = output + temp; break;
            case PROPAG:
                temp = new LocalizedMessage(strings[11]).toString() + " ";
                output = output + temp; break;
        }

        String result = null;

        switch (status) {
            case ONGOING:
                result = output + " " + new LocalizedMessage(strings[14]).toString();
                if(mode != Phase.TEXTURING) {
                    temp = String.format(strings[0], gain);
                    result = result + strings[10] + temp + strings[2];
                }
                if (ratio > 0) {
                    int ratioInt = (int) ratio;
                    result = result + strings[8] + ratioInt + strings[9];
                }
                break;
            case DONE_SUCCESS:
                result = output + " " + new LocalizedMessage(strings[3]).toString();
                if (mode != Phase.TEXTURING) {
                    temp = String.format(strings[13], this.gain);
                    result = result + strings[12] + temp + strings[15];
                }
                break;
            case DONE_FAIL:
                result = output + " " + new LocalizedMessage(strings[4]).toString();
                break;
            case ABORT: break;
            case PENDING: break;
        }

        if (includePercentage && this.label != null) {
            result = result + strings[16] + label;
        }

        return result;
    }

    @Override
    public int kind() { return 2; }

    private double gain;

    /// Decodes the length-prefixed segments of data into out, starting at count; returns the new count.
    /// Each char is XORed with the key and a mask picked by its position in the segment.
    private static int decodeInto(String[] out, int count, String data, int firstLength, int key) {
        int length = data.length();
        int segmentLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) { return count; }
            segmentLength = data.charAt(position);
        }
    }

    private static int mask(int slot) {
        switch (slot) {
            case 0: return 107;
            case 1: return 84;
            case 2: return 36;
            case 3: return 53;
            case 4: return 127;
            case 5: return 12;
            default: return 9;
        }
    }
}
