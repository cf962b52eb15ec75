package octree;

import java.util.ArrayList;

import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Stores the information of one unique point of the point cloud.
 *  
 */
public class RvPointCloudRecord {
    /**
     * Store NPointCloud coordinates in x, y and z, RGB color in w
     */
    public Points.Point4f ptlum = new Points.Point4f();
    /**
     * px-id in which the point belong to.
     * <ul>
     * <li>0 if not specified</li>
     * </ul>
     */
    public int blockId = 0;

    /**
     * The record stores x, y, z as floats and the color as a float in w.
     */
    public void setCoord(float x, float y, float z){
        ptlum.x=x;
        ptlum.y=y;
        ptlum.z=z;
    }
    public void setColor(int c){
        ptlum.w=c;
    }
    
    public void setId(int blockId){
        this.blockId = blockId;
    }
    public float getX(){
        return ptlum.x;
    }
    public float getY(){
        return ptlum.y;
    }
    public float getZ(){
        return ptlum.z;
    }
    public int getColor(){
        // The color round-trips through a float, so values beyond 2^24 in magnitude lose their low
        // bits.
        return (int) ptlum.w;
    }
    public int getBlockId(){
        return blockId;
    }
    public RvPointCloudRecord(){
    }
    
    public RvPointCloudRecord(Points.Point4f ptlum, int blockId){
        this.ptlum.set(ptlum);
        this.blockId=blockId;
    }
    public RvPointCloudRecord(float x, float y, float z,int c, int blockId){
        setCoord(x, y, z);
        setColor(c);
        this.blockId=blockId;
    }
    
    public RvPointCloudRecord(RvPointCloudRecord rec){
        ptlum.set(rec.ptlum);
        blockId=rec.blockId;
    }
    
    /**
     * A byte buffer is written while the point cloud is ready to be saved on the disk. 
     * Each {@link RvPointCloudRecord} coordinates is converted into int, and placed in a byte buffer. 
     * The reading of this buffer is done by {@link RvPointCloudRecord#nextRecord(byte[], String, Points.Point3i, int, int, int[]) RvPointCloudRecord.nextRecord()}.
     * @param format .las,  .asc or .cubx file format
     * @return the block size in bytes: 11 bytes for the .cubx format, 20 bytes (5 values times 4 bytes) otherwise
     */
    public static int recordByteSize(String format){
        // Any format other than ".cubx" uses the 20-byte layout, so readers and writers must pass
        // the same string.
        if(format.equals(".cubx"))
            return 11;
        else 
            return 20;
    }
    
    /**
     * 
     * @param records records  byte conversion and optimization
     * @param format  .las,  .asc or .cubx file format
     * @param pivotRealWorld pivot point used during the coordinate conversion
     * @param cellSize size used to normalize the coordinates in the .cubx format
     * @return the records written as bytes, or null if there is no record
     */
    public static byte[] toBytes(ArrayList<RvPointCloudRecord> records, String format, Points.Point3i pivotRealWorld, int cellSize){
        if(records == null || records.size() == 0){
            return null;
        }
        // The buffer is sized exactly, so every record must write recordByteSize(format) bytes or
        // later ones shift.
        byte[] byteBlock = new byte[recordByteSize(format) * records.size()];
        int byteBlockCtr = 0;
        for(RvPointCloudRecord record : records){
            byteBlockCtr = record.writeInBuffer(byteBlock, format, pivotRealWorld, cellSize, byteBlockCtr);
        }
        return byteBlock;
    }
    
    /**
     * Writes the current ${link RvPointCloudRecord} in the buffer, with optimization
     * @param byteBlock a {@link RvPointCloudRecord} is written into this byte array.
     * @param format  .las,  .asc or .cubx file format
     * @param pivotRealWorld pivot point used during the coordinate conversion. For explanation see below
     * @param cellSize size used to normalize the coordinates in the .cubx format
     * @param byteBlockCtr {@link RvPointCloudRecord} can be written from an offset compared to the zero position in {@literal byte[] byteBlock}
     * @return byteBlockCtr + (the number of bytes written)
     */
    public int writeInBuffer(byte[] byteBlock, String format, Points.Point3i pivotRealWorld, int cellSize, int byteBlockCtr){
        byte[] byteConvert= null;
        int byteBlockCtrReturned = byteBlockCtr;
        // Layout is five 4-byte ints: -x, z, y in millimetres, then color, then blockId; example
        // x=1.2345 writes -1234.
        if(!format.equals(".cubx")){
            //xn floats, coordonnees du point
            byteConvert = RvUtil.toByteArray(-(int)(ptlum.x*1000));
            for(int k=0;k<4;k++)
                byteBlock[byteBlockCtrReturned+k]=byteConvert[k];
            byteBlockCtrReturned+=4;        
            byteConvert = RvUtil.toByteArray((int)(ptlum.z*1000));
            for(int k=0;k<4;k++)
                byteBlock[byteBlockCtrReturned+k]=byteConvert[k];
            byteBlockCtrReturned+=4;
            byteConvert = RvUtil.toByteArray((int)(ptlum.y*1000));
            for(int k=0;k<4;k++)
                byteBlock[byteBlockCtrReturned+k]=byteConvert[k];
            byteBlockCtrReturned+=4;
            //on converti la couleur et on la copie
            byteConvert = RvUtil.toByteArray(this.getColor());
            for(int k=0;k<4;k++)
                byteBlock[byteBlockCtrReturned+k]=byteConvert[k];
            byteBlockCtrReturned += 4;
            //on converti l'id de surface
            byteConvert=RvUtil.toByteArray(blockId);
            for(int k=0;k<4;k++)
                byteBlock[byteBlockCtrReturned+k]=byteConvert[k];
            byteBlockCtrReturned += 4;
        }
        else{//optimisation grande ampleur!!!
            
            //coordonnees normalisees par rapport a la taille de cellule
            try {
                // the distance to the pivot point is stored, with x in the opposite direction
                float x0 = -pivotRealWorld.x;
                float y0 = pivotRealWorld.z;
                float z0 = pivotRealWorld.y;
                // Offsets from the pivot, with x negated and the pivot's y and z swapped, matching
                // what nextRecord uses to rebuild.
                float dx = -(ptlum.x - x0);
                float dy = ptlum.y - y0;
                float dz = ptlum.z - z0;
                //la normalisation des coordonnees s'effectue sur 16 bits: 65536 valeurs possibles par coordonnee
                float dxNorm = dx*256*256/cellSize;
                float dyNorm = dy*256*256/cellSize;
                float dzNorm = dz*256*256/cellSize;
                int dxNormInt = (int) dxNorm;
                int dyNormInt = (int) dyNorm;
                int dzNormInt = (int) dzNorm;
                //on decompose chaque coordonnee en deux bytes
                int dxNormInt_256 = dxNormInt/256;
                // A value exactly at the cell edge gives a high byte of 256; it is clamped to 255
                // and the low byte absorbs the remainder.
                if(dxNormInt_256==256) {
                    dxNormInt_256=255;
                }
                int dxNormInt_000= dxNormInt - 256*dxNormInt_256;
                int dyNormInt_256 = dyNormInt/256;
                if(dyNormInt_256==256) dyNormInt_256=255;
                int dyNormInt_000 = dyNormInt - 256*dyNormInt_256;
                int dzNormInt_256 = dzNormInt/256;
                if(dzNormInt_256==256) dzNormInt_256=255;
                int dzNormInt_000= dzNormInt - 256*dzNormInt_256;
                
                // Each 0..255 part is shifted by -128 into a signed byte; the reader adds 128
                // back.
                byte byte_dxNormInt_256 = (byte) (dxNormInt_256-128);
                byte byte_dxNormInt_000 = (byte) (dxNormInt_000-128);
                byte byte_dyNormInt_256 = (byte) (dyNormInt_256-128);
                byte byte_dyNormInt_000 = (byte) (dyNormInt_000-128);
                byte byte_dzNormInt_256 = (byte) (dzNormInt_256-128);
                byte byte_dzNormInt_000 = (byte) (dzNormInt_000-128);

                byteBlock[byteBlockCtrReturned] = byte_dxNormInt_256;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_dxNormInt_000;
                byteBlockCtrReturned++;
                // Byte order is x, z, y; nextRecord reads in the same order.
                byteBlock[byteBlockCtrReturned] = byte_dzNormInt_256;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_dzNormInt_000;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_dyNormInt_256;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_dyNormInt_000;
                byteBlockCtrReturned++;
                //on decompose la couleur en trois canaux de 8 bits
                int col = this.getColor();
                int r = (col>>16)&0xFF;
                int g = (col>>8)&0xFF;
                int b = col&0xFF;
                byte byte_r = (byte) (r-128);
                byte byte_g = (byte) (g-128);
                byte byte_b = (byte) (b-128);
                byteBlock[byteBlockCtrReturned] = byte_r;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_g;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_b;
                byteBlockCtrReturned++;
                //on decompose locId=256*locId_256+locId_000, on retourne donc deux bytes
                int locId_256 = blockId/256;
                int locId_000= blockId - 256*locId_256;
                byte byte_locId_256 = (byte) (locId_256-128);
                byte byte_locId_000 = (byte) (locId_000-128);
                byteBlock[byteBlockCtrReturned] = byte_locId_256;
                byteBlockCtrReturned++;
                byteBlock[byteBlockCtrReturned] = byte_locId_000;
                byteBlockCtrReturned++;
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
 
        }
        return byteBlockCtrReturned;
    }
    
    /**
     * extrait un PointCloudRecord du buffer binaire produit par la methode toBytes
     * @param bytes
     * @param format
     * @param pivotRealWorld
     * @param cellSize optimization parameter: not used for .las or .asc
     * @param granularity optimization parameter: not used for .las or .asc
     * @param positionInBuffer //byte-position in the buffer
     * @return the following PointRecord in buffer
     */
    public static RvPointCloudRecord nextRecord(byte[] bytes, String format, Points.Point3i pivotRealWorld, int cellSize, int granularity, int[] positionInBuffer){
        int pointInfoSize = RvPointCloudRecord.recordByteSize(format);
        // Returns null when a full record does not fit from the current position, which ends a
        // read loop.
        if((positionInBuffer[0]+pointInfoSize) > bytes.length) return null;
        byte[] anInt=new byte[4];
        RvPointCloudRecord nextRecord = null;
        int currPosInBuffer = positionInBuffer[0];
        //on avance dans le buffer record par record
        
        // reference point to convert the coordinate [0,0,0] to the actual value used. 
        //    The distance to this reference point will be written instead of the coordinate
        float x0 = -pivotRealWorld.x;
        float y0 = pivotRealWorld.z;
        float z0 = pivotRealWorld.y;
        
        // Records that fail the granularity test are skipped, with the position advanced past
        // each; at most one record is returned per call.
        for(int i=currPosInBuffer; i<bytes.length; i+=pointInfoSize){
            // The test uses the record index, so a granularity of 1 keeps
            // every record and 0 would divide by zero.
            if((i/pointInfoSize) % granularity !=0){
                positionInBuffer[0] += pointInfoSize;
                continue;
            }
            float x, y, z, col;
            int locid;
            if(!format.equals(".cubx")){
                //on lit les valeurs, chacune sur 4 bytes
                for(int k=0;k<4;k++)
                    anInt[k]=bytes[i+k];
                // Inverse of writeInBuffer: sign flip on x, and z is read before y.
                x=-(float)RvUtil.fromByteArray(anInt)/1000.0f;
                for(int k=0;k<4;k++)
                    anInt[k]=bytes[i+4+k];
                z=RvUtil.fromByteArray(anInt)/1000.0f;
                for(int k=0;k<4;k++)
                    anInt[k]=bytes[i+8+k];
                y=RvUtil.fromByteArray(anInt)/1000.0f;
                for(int k=0;k<4;k++)
                    anInt[k]=bytes[i+12+k];
                col=RvUtil.fromByteArray(anInt);
                for(int k=0;k<4;k++)
                    anInt[k]=bytes[i+16+k];
                locid=RvUtil.fromByteArray(anInt);
            } 
            else{//optimisation grande ampleur!!!
                //deux bytes pour chacune des coordonnees x,y,z, trois bytes pour les canaux couleur et deux pour l'id
                byte byte_dxNormInt_256 = bytes[i+0];
                byte byte_dxNormInt_000 = bytes[i+1];
                byte byte_dzNormInt_256 = bytes[i+2];
                byte byte_dzNormInt_000 = bytes[i+3];
                byte byte_dyNormInt_256 = bytes[i+4];
                byte byte_dyNormInt_000 = bytes[i+5];
                byte byte_r = bytes[i+6];
                byte byte_g = bytes[i+7];
                byte byte_b = bytes[i+8];
                byte byte_locId_256 = bytes[i+9];
                byte byte_locId_000 = bytes[i+10];
                //les valeurs ont ete decalees de -128 pour tenir dans un byte, decodage byte=>int.
                int dxNormInt_256 = byte_dxNormInt_256+128;
                int dxNormInt_000 = byte_dxNormInt_000+128;
                            
                int dzNormInt_256 = byte_dzNormInt_256+128;
                int dzNormInt_000 = byte_dzNormInt_000+128;
                            
                int dyNormInt_256 = byte_dyNormInt_256+128; 
                int dyNormInt_000 = byte_dyNormInt_000+128;
                            
                int r = byte_r+128;
                int g = byte_g+128;
                int b = byte_b+128;
                int locId_256 = byte_locId_256+128;
                int locId_000 = byte_locId_000+128;
                            
                //on recompose les variables d'int a partir des bytes
                int dxNormInt = ((dxNormInt_256&0xFF)<<8) | (dxNormInt_000&0xFF);
                int dyNormInt = ((dyNormInt_256&0xFF)<<8) | (dyNormInt_000&0xFF);
                int dzNormInt = ((dzNormInt_256&0xFF)<<8) | (dzNormInt_000&0xFF);
                col=((r&0xFF)<<16) |((g&0xFF)<<8) | (b&0xFF);
                locid=((locId_256&0xFF)<<8) | (locId_000&0xFF);

                if (dxNormInt==0 && dyNormInt==0 && dzNormInt==0) Rvlog.logger.error("WHAT THE %%\u00b5%\u00a3\u00b5 !!!");

                // Example: 16384 with cellSize 2 gives 0.5 metres from the pivot.
                float dx = ((float)dxNormInt*cellSize)/(256.0f*256.0f);
                float dy = ((float)dyNormInt*cellSize)/(256.0f*256.0f);
                float dz = ((float)dzNormInt*cellSize)/(256.0f*256.0f);

                // a simple distance to pivot point was written because cartesian coordinates are big and their differences very small
                //     we must read and use this way.
                x = x0 - dx;
                y = y0 + dy;
                z = z0 + dz;
            }
            //on cree et retourne le nouveau point
            nextRecord = new RvPointCloudRecord(x,y,z,(int) col,locid);
            positionInBuffer[0] += pointInfoSize;
            return nextRecord;
        }
        return nextRecord;
    }
}
