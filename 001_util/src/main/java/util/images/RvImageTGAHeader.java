/*
 * Holds one field: a twelve-byte array named Header, initially zeroed.
 */
package util.images;

class RvImageTGAHeader{
    byte[] Header= new byte[12];
}
