package object.obj3d.volumes;

import gpu.computing.RvGPUManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.apache.poi.util.IntList;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Spatial partitioning of a polygonal mesh into a regular grid of cells, packed into buffers for the GPU.
 * Note that the algorithm is not memory conscious -- it creates a lot of temporary lists.
 */
public class RvPartition
{

    //----------------------------------------------------------------------
    // Input
    
    RvMeshItem m_mesh;
    float m_fThreshold; // collision threshold
    
    //----------------------------------------------------------------------
    // Partition input parameters   
    
    // target number of triangles per partition: [1..inf]
    // actual number varies based on the total number of triangles
    int m_nFaces;
    int m_nChunkSize;
    
    //------------------------------------------------
    // Output
    
    // partition structure info
    // number of partitions
    int m_iParts;
    // cell size and bounding box of the partitioned volume
    float[] m_cellWidth;
    RvBoundingBox m_initBB;
    float[] m_origBB;
    float[] m_maxBB;
    float[] m_vWidth;
    // number of partition in each dimension
    int[] m_vParts;
    // Triangles stored in lattice.
    // The vector of triangle indexes is simply by simple lists
    RvPrimIndexedMesh m_prim;
    IntList[][][] m_vCells;
    // each cell contains the best direction to exit it
    private int[][][] m_escapeDimDirs;
    // total length of the triangle index buffers
    int m_nPolyGroupLen;
    // Grid header followed by the offset of each cell in the polygon-group buffer (-1 if empty)
    ByteBuffer m_buffCellInd;
    // Array of triangle index buffers
    ByteBuffer m_buffPolyGroups;

    public ByteBuffer getBuffCellInd() {return m_buffCellInd;}
    public ByteBuffer getBuffPolyGroups() {return m_buffPolyGroups;}
    public int getMostPolyInCell() {return m_mostPolyInCell;}    
    
    //----------------------------------------------------------------------
    // Statistics
    private int m_mostPolyInCell; // max number of polygons in a cell

    //----------------------------------------------------------------------
    // Init
    //----------------------------------------------------------------------
    /**
     * Partition constructor
     * Doesn't perform the actual partition, just stores the parameters.
     *
     * @param mesh         Mesh object to partition
     * @param fThreshold   Collision threshold
     */
    public RvPartition(RvMeshItem mesh, float fThreshold)
    {
        m_mesh           = mesh;
        m_prim           = m_mesh.getPrimitive();
        m_fThreshold     = fThreshold;
        
        if (m_prim == null || m_prim.indexedGroups.isEmpty())
        {
            Rvlog.logger.error("No mesh geometry exists, cannot partition for GPU. " + toString());
            return;
        }

        if (!m_prim.hasVertices())
        {
            Rvlog.logger.error("The mesh primitive has no vertices, cannot partition for GPU.");
            return;
        }
        
        m_nFaces = m_prim.getFaceCount();
    }

    //----------------------------------------------------------------------
    // Compute partition topology
    //----------------------------------------------------------------------
    /**
     * Find the best partition topology in 3D
     */
    public void createTopology()
    {
        m_nChunkSize  = 8;
        // Aims at about 8 triangles per cell and never fewer than one cell, even for meshes with
        // under 8 faces.
        m_iParts      = Math.max(1, m_nFaces / m_nChunkSize);

        m_cellWidth = new float[3];
        m_initBB = m_mesh.getLocalBoundingBox().getCopy();

        // To avoid overlapping cells, we increase the BB to fake having a larger collision threshold
        m_initBB.enhance(m_fThreshold);
        m_origBB = m_initBB.minFA();
        m_maxBB  = m_initBB.maxFA();

        // Calculate the width of the partition box in each dimension.
        m_vWidth = new float[3];
        for (int d=0; d<3; d++)
            m_vWidth[d] = m_maxBB[d] - m_origBB[d];

        // use the cube root of 'm_iParts' for the number of partitions in the first dimension.
        // we use the square root for the second dimension.
        m_vParts    = new int[3];
        // The three factors multiply to roughly m_iParts. Example: 1000 parts gives 10, then
        // sqrt(100)=10, then 10, a 10x10x10 grid. Truncation can make the product smaller than
        // requested.
        m_vParts[0] = (int) Math.max(1, Math.cbrt(m_iParts));
        m_vParts[1] = (int) Math.max(1, Math.sqrt((double)m_iParts/m_vParts[0]));
        m_vParts[2] = (int) Math.max(1, (double)m_iParts/m_vParts[0]/m_vParts[1]);

        // Adjust the partitioning scheme to have a fixed minimal width
        for (int d=0; d<3; d++)
            while (true)
            {
                m_cellWidth[d] = m_vWidth[d] / m_vParts[d];

                // Merges cells until each is at least a quarter of the threshold wide, but never
                // below one cell per dimension.
                if (m_cellWidth[d] < m_fThreshold/4.f && m_vParts[d] > 1)
                    m_vParts[d]--;
                else 
                    break;
            }
        // recalculate #parts
        m_iParts = m_vParts[0]*m_vParts[1]*m_vParts[2];

        Rvlog.logger.debug(String.format("%d partitions: %dx%dx%d [%.3f; %.3f; %.3f]",
            m_iParts, m_vParts[0], m_vParts[1], m_vParts[2], m_cellWidth[0], m_cellWidth[1], m_cellWidth[2]));
    }

    /**
     * Calculate a matrix to transform from mesh-polygon coordinates to 
     * OpenCL collision box coordinates.
     * 
     * Mesh poly -> local bb corner -> origin
     */
    public Matrices.Mat4f calcCollInvMatrix()
    {
        return calcCollInvMatrix(m_initBB);
    }
    
    /**
     * Calculate a matrix to transform from mesh-polygon coordinates to
     * OpenCL collision box coordinates.
     *
     * Mesh poly -> local bb corner -> origin
     */
    public static Matrices.Mat4f calcCollInvMatrix(RvBoundingBox initBB)
    {
        final Matrices.Mat4f collisionMtxInv = new Matrices.Mat4f();
        collisionMtxInv.setIdentity();
        Vectors.Vector3f orig = initBB.minv();
        orig.negate();
        // Translates by minus the enlarged box minimum so that corner becomes the origin of the
        // collision grid.
        collisionMtxInv.setTranslation(orig);
        return collisionMtxInv;
    }
    
    //----------------------------------------------------------------------
    // Partition tools
    //----------------------------------------------------------------------
    /**
     * Populate cells and calculate their structure
     */
    public boolean populateCells()
    {
        int polyInd = 0;

        // ---------------- partition init ----------------
        // lists of polygon indexes for each cell
        m_vCells = new IntList[m_vParts[0]][m_vParts[1]][m_vParts[2]];
        
        // Statistics
        m_mostPolyInCell    = 0;
        
        // Group buffer size (number + escape direction + indexes)
        m_nPolyGroupLen     = 0;
        
        int nPolyGroups = 0;
        int nPolygons   = 0;
        
        // Keeps the threshold strictly positive so a zero threshold still widens each polygon box
        // by a tiny margin.
        final float fThreshold = Math.max(m_fThreshold, Float.MIN_VALUE);

        
        // ---------------- main partitioning step ----------------
        
        for(RvIndexedGroup g : m_prim.indexedGroups)
        {
            for(RvIndexedFace face : g.faces)
            {
                int nbPts = face.vertexIndices.size();
                int nTriangles = nbPts-2;

                // only triangles and quads are partitioned
                if(nbPts > 4)
                    continue;

                // calculate box around the polygon
                RvBoundingBox hBBPoly = new RvBoundingBox();
                for (int k=0; k<nbPts; k++)
                {
                    final int ind = face.vertexIndices.get(k);
                    final Points.Point3d p = m_prim.tabVerticesLocal[ind];
                    hBBPoly.add(p);
                }

                // querry neighbor cells
                final float[] minPoly = hBBPoly.minFA();
                final float[] maxPoly = hBBPoly.maxFA();
                
                // calculate partition indexes
                final int[] minInd = new int[3];
                final int[] maxInd = new int[3];
                for (int d=0; d<3; d++)
                {
                    // Cell range of the polygon box grown by the threshold on both sides and
                    // clamped to the grid. The (int) cast truncates toward zero, so a coordinate
                    // just below the origin still maps to cell 0. Example: origin 0, width 2, box
                    // x in [3.1, 5.9], threshold 0.5 gives cells 1..3.
                    minInd[d] = (int) Math.max((minPoly[d] - fThreshold - m_origBB[d])/m_cellWidth[d], 0);
                    maxInd[d] = (int) Math.min((maxPoly[d] + fThreshold - m_origBB[d])/m_cellWidth[d], m_vParts[d]-1);
                }                
                                
                
                // the bounding box may be in multiple cells
                for (int i=minInd[0]; i<=maxInd[0]; i++)
                for (int j=minInd[1]; j<=maxInd[1]; j++)
                for (int k=minInd[2]; k<=maxInd[2]; k++)
                {
                    // create cell if first time used
                    if (m_vCells[i][j][k] == null)
                    {
                        m_vCells[i][j][k] = new IntList(m_nChunkSize*2);
                        nPolyGroups++;
                    }
                    
                    // insert all triangles of polygon
                    for (int p=0; p<nTriangles; p++)
                    {
                        // A polygon with n vertices counts as n-2 consecutive triangle indexes
                        // starting at polyInd, so a quad adds two entries to every cell it
                        // overlaps.
                        m_vCells[i][j][k].add(polyInd+p);
                        nPolygons++;
                    }
                    
                    // statistics
                    m_mostPolyInCell = Math.max(m_mostPolyInCell, m_vCells[i][j][k].size());
                }

                // polyInd must advance even when the polygon touches no cell, so triangle indexes
                // stay aligned with the mesh order. Faces with more than 4 vertices are skipped
                // earlier and do not advance it.
                polyInd += nTriangles;
            }
        }

        // Each non-empty cell stores a count and an escape direction before its indexes, hence two
        // extra ints per group. Example: 3 cells holding 10 triangle entries in total give 16
        // ints.
        m_nPolyGroupLen = nPolygons + nPolyGroups*2;

        // ---------------- statistics ----------------
        // mesure space partition performance
        calcStatistics(nPolyGroups, nPolygons);

        Rvlog.logger.debug(String.format("polygon-groups buffer length = %d. Total triangles = %d", m_nPolyGroupLen, nPolygons));

        // ---------------- escape directions ----------------
        m_escapeDimDirs = escapeDirection();
        return true;
    }

    private void calcStatistics(int nPolyGroups, int nPolygons)
    {
        // Percentage of cells with no polygon, based on the number of populated groups against all
        // cells.
        final float fracEmpty = (1.f - nPolyGroups / ((float)m_iParts)) * 100.f;
        Rvlog.logger.debug(String.format("%.1f%% of partitions are empty.", fracEmpty));
        if( m_mostPolyInCell <= 0 || nPolyGroups <= 0)
        {
            Rvlog.logger.error("Mesh has no polygons in any cells.");
            return;
        }
        final float m1 = nPolygons / ((float)m_iParts);  // mean of polygon groups length
        float m2 = 0; // sum of squared polygon group lengths
        Rvlog.logger.debug(String.format("Polygons per cell: max=%.2e, mean=%.2e, populated=%.2e",
            (float)m_mostPolyInCell, m1, nPolygons / ((float)nPolyGroups)));

        // warning if there are too many polygons in the same cell
        if ( m_mostPolyInCell < 3*m1 )
            return;

        Rvlog.logger.error(String.format("Max density (%d) is much larger than the mean (%.0f), partitioning may not be optimal.", m_mostPolyInCell, m1));

        for (int i=0; i<m_vParts[0]; i++)
            for (int j=0; j<m_vParts[1]; j++)
                for (int k=0; k<m_vParts[2]; k++)
                    if(m_vCells[i][j][k] != null)
                    {
                        final long len = m_vCells[i][j][k].size();
                        m2 += len*len;
                    }

        // Var(X) = m2 / m_iParts - m1*m1
        final float fVariance = m2 / m_iParts - m1*m1;
        Rvlog.logger.debug(String.format("m0=%.2e, m1=%.2e, variance=%.2e", (float)nPolygons, m1, fVariance));
    }

    /**
     * Calculate an escape direction index (dimension*2 + direction) for every cell in the array.
     * They indicate the direction going from the cell that offers the less resistance. 
     * The resistance is calculated by the number of triangles in the path.
     */
    private int[][][] escapeDirection()
    {
        final int[][][] dimDirs = new int [m_vParts[0]][m_vParts[1]][m_vParts[2]];
        
        final Points.Point3i vStep = new Points.Point3i();
        final Points.Point3i vPivot = new Points.Point3i();
        for (vPivot.x = 0; vPivot.x < m_vParts[0]; vPivot.x++)
            for (vPivot.y = 0; vPivot.y < m_vParts[1]; vPivot.y++)
                for (vPivot.z = 0; vPivot.z < m_vParts[2]; vPivot.z++)
                {
                    // find best direction, check every side
                    dimDirs[vPivot.x][vPivot.y][vPivot.z] = getBestEscapeRoute(vPivot, vStep);
                }

        return dimDirs;
    }
    
    @SneakyThrows
    private int getBestEscapeRoute(Points.Point3i vPivot, Points.Point3i vStep)
    {
        // Counts the six directions in the order dim*2+dir, so 0 means -x, 1 means +x, and so on
        // up to 5 for +z.
        int iDimDir     = 0;
        int mini        = Integer.MAX_VALUE;
        int iBestDimDir = 0;
        for (int dim=0; dim<3; dim++)
            for (int dir=0; dir<2; dir++)
            {
                // count how many polygons are on exit
                int total = 0;

                // walk until boundary is found
                final Points.Point3i vCurrent = (Points.Point3i)vPivot.clone();
                dimDirToStep(dim, dir, vStep);
                vCurrent.add(vStep);
                while (vCurrent.x >= 0 && vCurrent.x < m_vParts[0]
                    && vCurrent.y >= 0 && vCurrent.y < m_vParts[1]
                    && vCurrent.z >= 0 && vCurrent.z < m_vParts[2])
                {
                    final IntList cell = m_vCells[vCurrent.x][vCurrent.y][vCurrent.z];
                    if(cell != null)
                        total += cell.size();
                    vCurrent.add(vStep);
                }

                // The first direction with no triangles up to the grid edge wins immediately.
                // Otherwise the lowest total wins, and ties keep the earlier direction.
                if  (total == 0)
                    // no polygon was encountered
                    return iDimDir;

                if (total < mini)
                {
                    mini         = total;
                    iBestDimDir = iDimDir;
                }

                iDimDir++;
            }
        
        return iBestDimDir;
    }
    
    private void dimDirToStep(int dim, int dir, Points.Point3i output)
    {
        output.x = 0;
        output.y = 0;
        output.z = 0;
        
        // dir 0 steps toward negative indexes and dir 1 toward positive ones.
        final int dirStep = dir == 0? -1 : 1;   
        switch(dim)
        {
            case 0:
                output.x = dirStep;
                break;
            case 1:
                output.y = dirStep;
                break;
            case 2:
                output.z = dirStep;
                break;
            default:
                Rvlog.logger.error(String.format("Invalid dimDirToStep detected! %d, %d", dim, dir));
                break;
        }
    }
    
    //----------------------------------------------------------------------
    // buffers converters
    //----------------------------------------------------------------------    
    /**
     * Convert partition results to binary buffers:
     * a cell buffer (grid header + offset of each cell) and a polygon-group buffer.
     */
    @SuppressWarnings("null")
    public boolean fillBuffers()
    {
        // An empty partition produces two empty buffers, and both fields refer to the same
        // zero-length buffer.
        if (m_nPolyGroupLen < 1)
        {
            m_buffCellInd = ByteBuffer.allocate(0);
            m_buffPolyGroups = m_buffCellInd;
            return true;
        }
        
        final int nHeaderPos = 3 + 3;
        // Header of 3 ints for the grid size and 3 floats for the cell width, followed by one int
        // per cell.
        final int nBuffCellLen = 4*(m_iParts+nHeaderPos);
        final int nBuffLen = 4*m_nPolyGroupLen; // 4 bytes per int
        final int nVerticesShared = 3;
        
        m_buffCellInd = ByteBuffer.allocate(nBuffCellLen);
        m_buffPolyGroups = ByteBuffer.allocate(nBuffLen);

        RvGPUManager hGPUManager = RvGPUManager.getInstance();
        
        // Check if GPU is big or little endian.
        // It is important that all buffers have the same endianness
        if(hGPUManager.getDevice().isLittleEndian())
        {
            m_buffCellInd.order(ByteOrder.LITTLE_ENDIAN);
            m_buffPolyGroups.order(ByteOrder.LITTLE_ENDIAN);
        }
        
        // ---------------- header ----------------
        for(int d=0; d<3; d++)
            m_buffCellInd.putInt(m_vParts[d]);
        for(int d=0; d<3; d++)
            m_buffCellInd.putFloat(m_cellWidth[d]);
        
        // ---------------- buffers ----------------
        
        for (int i=0; i<m_vParts[0]; i++)
            for (int j=0; j<m_vParts[1]; j++)
                for (int k=0; k<m_vParts[2]; k++)
                {
                    final IntList cell = m_vCells[i][j][k];
                    if(cell != null)
                    {
                        // ---------------- stream data ----------------
                        final int nPolyInTile = cell.size();
                        
                        // offsets to the polygon-group buffer
                        m_buffCellInd.putInt(m_buffPolyGroups.position()/4);
                        
                        // buffers length and escape direction (cell structure):
                        m_buffPolyGroups.putInt(nPolyInTile);
                        m_buffPolyGroups.putInt(m_escapeDimDirs[i][j][k]);
                    
                        // insert triangles 
                        if(nVerticesShared == 0)
                        {
                            Rvlog.logger.error("Only shared triangle mesh currently supported!");
                            return false;
                        }
                        else
                            for (int p=0; p<nPolyInTile; p++)
                            {
                                final int polyInd = m_vCells[i][j][k].get(p);
                                // Turns a triangle index into a position in a flat array of 3
                                // vertices with 3 components each. Example: triangle 5 becomes 45.
                                final int ind = polyInd*nVerticesShared*3;
                                m_buffPolyGroups.putInt(ind);
                            }
                        
                        continue;
                    } 
                    
                    // empty cell
                    m_buffCellInd.putInt(-1);
                }

        // check for correct buffer sizes
        if  (   m_buffCellInd.position() != m_buffCellInd.capacity()
            ||  m_buffCellInd.position() != nBuffCellLen
            ||  m_buffPolyGroups.position()  != m_buffPolyGroups.capacity()
            ||  m_buffPolyGroups.position()  != 4*m_nPolyGroupLen)
        {
            Rvlog.logger.error(String.format("Checksum failed: [%d,%d,%d] [%d,%d,%d]", 
                m_buffCellInd.position(), m_buffCellInd.capacity(), nBuffCellLen,
                m_buffPolyGroups.position(), m_buffPolyGroups.capacity(), m_nPolyGroupLen));
            return false;
        }
        
        // important: buffers are ready for OpenCL
        m_buffCellInd.rewind();
        m_buffPolyGroups.rewind();
        return true;
    }
    
    
}
