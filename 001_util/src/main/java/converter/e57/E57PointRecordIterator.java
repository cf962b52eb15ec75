/*
 * Turns the points of a sequence of E57 scan prototypes into spatial indexing records, one point
 * per call to next. hasNext advances through the prototypes, skipping empty ones, and for each
 * prototype sets the layer id, the layer name on the provider, the point iterator and the
 * transformation matrix. next relies on that state, so it calls hasNext first. One mutable record
 * is filled and returned on every call, so callers must copy its values before asking for the next
 * point.
 */
package converter.e57;

import io.files.E57Reader;

import java.awt.Color;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.io.FilenameUtils;

import tuples.Matrices;

import util.geom.RvMatrixTransformation;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

class E57PointRecordIterator implements Iterator<IRvSpatialIndexingRecord> {
    final E57Converter.E57AsProvider provider;
    private final IRvMutableSpatialIndexingRecord theRecord;

    private Integer m_currentLayerId;
    Matrices.Mat4d currentMatToData;

    //Factorized points iterator
    Iterator<E57Reader.PointInfo> m_current;
    final private Iterator protoIt;

    E57PointRecordIterator(E57Converter.E57AsProvider provider, IRvMutableSpatialIndexingRecord theRecord,
            Iterator protoIt) {
        this.provider = provider;
        this.theRecord = theRecord;
        this.protoIt = protoIt;
    }

    @Override
    public IRvSpatialIndexingRecord next() {
        if (!hasNext()) throw new NoSuchElementException();

        E57Reader.PointInfo pointInfo = m_current.next();

        //Convert RGB color
        Color c1 = pointInfo.getColor();
        // Masking drops the alpha byte and keeps the 24 RGB bits; a missing color gives black.
        int iColor = (c1 == null ? 0 : c1.getRGB() & 0x00FFFFFF);

        //Add Intensity
        Double intensity = pointInfo.getIntensity();
        // Intensity is scaled to a byte and stored in the top 8 bits, e.g. 0.5 gives 127, so
        // iColor becomes 0x7F000000 | rgb.
        int intens = (intensity == null? 0 : (int)(255.0 * pointInfo.getIntensity()));
        iColor = ((intens << 24) | iColor);

        float rX = (float) RvMatrixTransformation.getTransformedX(pointInfo.getGlobalX(), pointInfo.getGlobalY(),
                pointInfo.getGlobalZ(), 1.0D, currentMatToData);
        float rY = (float) RvMatrixTransformation.getTransformedY(pointInfo.getGlobalX(), pointInfo.getGlobalY(),
                pointInfo.getGlobalZ(), 1.0D, currentMatToData);
        float rZ = (float) RvMatrixTransformation.getTransformedZ(pointInfo.getGlobalX(), pointInfo.getGlobalY(),
                pointInfo.getGlobalZ(), 1.0D, currentMatToData);

        // The same record object is overwritten each time.
        theRecord.set(rX, rY, rZ, iColor, m_currentLayerId);

        return theRecord;
    }

    @Override
    public boolean hasNext() {
        if (m_current != null && m_current.hasNext()){
            return true;
        }

        E57Reader.PointsPrototype proto;
        // Move on to the next prototype whose point iterator is not empty
        do {
            if (!protoIt.hasNext()) {
                return false;
            }

            proto = (E57Reader.PointsPrototype) protoIt.next();
            provider.m_currentLayerName = proto.getScanName();
            // The layer key joins the input file's base name and the scan name, e.g. "site.e57"
            // with scan "S1" gives "site/S1".
            m_currentLayerId   = provider.layerNameToIDFunction.apply(FilenameUtils.getBaseName(provider.inputFile.getName()) + "/" + proto.getScanName());

            m_current = proto.getPointIterator(pi -> {}, provider.pointsToReadAtOnce);  //...nothing to do here
            // Each scan keeps its own matrix, so its points are mapped with that scan's transform.
            currentMatToData = proto.matToData();
        } while (!m_current.hasNext());

        return true;
    }

}
