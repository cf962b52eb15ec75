/*
 * Gives each payload a value that it does not store itself: the value is read and written through
 * the property provider m_provider, using the key m_property, which is derived from the block type
 * when the payload is built. The typed nested classes convert the raw provider value to their own
 * type and serialize it through BlockType helpers. Strings go through the string helpers, the
 * integer kinds through the int helpers, and doubles through the float helpers. Copies share the
 * same provider and property, so a clone and its source see one value. When a nested class gets a
 * null provider, it puts a fresh SingleProvider in its place.
 */
package util.indexation;

import app.GenericMslPayload;
import app.MslNodeHelper;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/**
 * A MslPayload for a specific provider.
 * <p>
 * P is the type being sent
 *
 */
public abstract class ProviderMslPayload<P> extends GenericMslPayload {

    /**
     * Never null once built: the main constructor checks it with requireNonNull, and the copy
     * constructor takes the source's reference, so copies share it.
     */
    @NotNull
    protected final IRvPropertyProvider m_provider;
    /**
     * Key handed to the provider on every get and set; built by MslNodeHelper.blockToProp from the
     * block type and this provider.
     */
    @NotNull
    protected final IProperty m_property;

    public static class StringMslPayload extends ProviderMslPayload<String> {

        public StringMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            // A null provider is replaced by a new SingleProvider, so the payload gets its own
            // one-value store instead of failing the non-null check in the base constructor.
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public StringMslPayload(@NotNull StringMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public StringMslPayload cloneSelf() {
            return new StringMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        @NotNull
        public String getValue() {
            // Converts whatever object the provider holds into a String through
            // RvUtilFrom.toString.
            return RvUtilFrom.toString(getValueDirect());
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            // Succeeds only when the helper returns a positive result; zero or a negative result
            // reports failure.
            if (BlockType.writeStringType(dos, getValue(), false) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
           String s = BlockType.readStringType(dis);
           // Hands the decoded string to the provider with bInformWorld false; the provider's
           // success flag becomes the result.
           return setValue(s, false);
        }

        @Override
        public String getType() {
            return "STRING";
        }
    }

    public static class ShortMslPayload extends ProviderMslPayload<Short> {

        public ShortMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public ShortMslPayload(@NotNull ShortMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public ShortMslPayload cloneSelf() {
            return new ShortMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        public Short getValue() {
            // Passes 0 as the fallback value to the short converter.
            return RvUtilFrom.toShort(getValueDirect(), (short) 0);
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            // Writes the value with a width of getLength(), which is 8 here, so a short takes the
            // same width as a long on the stream.
            if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
            // The cast keeps only the low 16 bits of what was read, so a stored 40000 comes back
            // as -25536.
            return setValue((short) BlockType.readIntType(dis, getLength()), false);
        }

        @Override
        public String getType() {
            return "INT16";
        }
    }

    public static class LongMslPayload extends ProviderMslPayload<Long> {

        /**
         * Package-private, unlike the other typed constructors, so only code in util.indexation,
         * such as DateMslPayload, can build one this way.
         */
        LongMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public LongMslPayload(@NotNull LongMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public LongMslPayload cloneSelf() {
            return new LongMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        public Long getValue() {
            return RvUtilFrom.toLong(getValueDirect(), 0L);
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
            // No narrowing here: the value read is passed to the provider at the full width the
            // helper returns.
            return setValue(BlockType.readIntType(dis, getLength()), false);
        }

        @Override
        public String getType() {
            return "INT64";
        }
    }

    public static class IntMslPayload extends ProviderMslPayload<Integer> {

        public IntMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public IntMslPayload(@NotNull IntMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public IntMslPayload cloneSelf() {
            return new IntMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        public Integer getValue() {
            return RvUtilFrom.toInt(getValueDirect(), 0);
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
            // The cast keeps the low 32 bits, so a value read outside int range wraps.
            return setValue((int) BlockType.readIntType(dis, getLength()), false);
        }

        @Override
        public String getType() {
            return "INT32";
        }
    }

    public static class DoubleMslPayload extends ProviderMslPayload<Double> {

        /**
         * Constructor
         *
         * @param prov already exists
         */
        public DoubleMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        /**
         * Constructor - requires providers have already been set
         */
        public DoubleMslPayload(DoubleMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public DoubleMslPayload cloneSelf() {
            return new DoubleMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        public Double getValue() {
            return RvUtilFrom.toDouble(getValueDirect(), 0.0);
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            // Uses the float helper with width 8, which matches a double.
            if (BlockType.writeFloatType(dos, getValue(), getLength()) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
            return setValue(BlockType.readFloatType(dis, getLength()), false);
        }

        @Override
        public String getType() {
            return "FLOAT64";
        }
    }

    /**
     * Inherits the INT64 read and write from LongMslPayload, so a date travels as the long
     * returned by getValue, which is epoch milliseconds.
     */
    public static class DateMslPayload extends LongMslPayload {

        public DateMslPayload(BlockType eType, IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public DateMslPayload(@NotNull DateMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public DateMslPayload cloneSelf() {
            return new DateMslPayload(this);
        }

        @Override
        public Long getValue() {
            Date date = RvUtilFrom.toDate(getValueDirect());
            // A value that does not convert to a Date yields 0, the epoch.
            return (date == null) ? 0 : date.getTime();
        }

        @Override
        public String toString() {
            // Appends the date form of getValue; a value that does not convert therefore prints as
            // the epoch.
            return super.toString() + " " + new Date(getValue());
        }

        @Override
        public String getType() {
            // Gives "INT64:DATE", which marks the long encoding as a date.
            return super.getType() + ":DATE";
        }
    }

    public static class ByteMslPayload extends ProviderMslPayload<Byte> {

        public ByteMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov) {
            // Convenience form with a range of 0 to 0.
            this(eType, prov, 0, 0);
        }

        public ByteMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
            super(eType, (prov == null) ? new SingleProvider() : prov, iMin, iMax);
        }

        public ByteMslPayload(@NotNull ByteMslPayload pSrc) {
            super(pSrc);
        }

        @Override
        public ByteMslPayload cloneSelf() {
            return new ByteMslPayload(this);
        }

        @Override
        public int getLength() {
            return 8;
        }

        @Override
        public Byte getValue() {
            return RvUtilFrom.toByte(getValueDirect(), (byte) 0);
        }

        @Override
        public boolean serializePayload(DataOutputStream dos) throws IOException {
            if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean serializePayload(CountingDataInputStream dis) throws IOException {
            // The byte cast keeps the low 8 bits, so 200 read from the stream is stored as -56.
            return setValue((byte) BlockType.readIntType(dis, getLength()), false);
        }

        @Override
        public String getType() {
            return "INT8";
        }
    }

    @Override
    public IRvPropertyProvider getProvider() {
        return m_provider;
    }

    public IProperty getProperty() {
        return m_property;
    }

    /**
     * Overrides only the property stream, which is empty, and the type label.
     */
    public static class NullProvider implements IRvPropertyProvider {

        @Override
        public Stream<IProperty> getAllPropertiesStream() {
            return Stream.empty();
        }

        @Override
        public String contextDependentType() {
            return "NullProvider";
        }
    }
    public final static NullProvider NULL_PROVIDER = new NullProvider();

    /**
     * Holds one value for all properties: getValue ignores its argument, so every property key
     * reads the same slot.
     */
    public static class SingleProvider<T> implements IRvPropertyProvider {
        protected T m_value;

        @Override
        public Stream<IProperty> getAllPropertiesStream() {
            return Stream.empty();
        }

        @Override
        public String contextDependentType() {
            // Returns this label for every T, not only for strings.
            return "StringProvider";
        }

        @Override
        public T getValue(IProperty prop) {
            return m_value;
        }

        @Override
        public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
            try {
                // Unchecked because of erasure, so any object is stored as it is; the typed
                // getters convert it through RvUtilFrom when they read it.
                m_value = (T) newValue;
                return true;
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
                return false;
            }
        }
    }

    /**
     * Constructor
     * 
     * @param prov is required
     */
    ProviderMslPayload(@Nullable BlockType eBlock, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
        // The block range is set first. The provider is then checked, before blockToProp uses it.
        // A null block type throws NullPointerException here despite the @Nullable mark.
        super(eBlock, iMin, iMax);
        m_provider = Objects.requireNonNull(prov);
        m_property = MslNodeHelper.blockToProp(Objects.requireNonNull(eBlock), m_provider);
    }

    /**
     * Shares the provider and property instead of copying the value, so writes through either
     * payload are seen by both; every cloneSelf relies on this.
     */
    public ProviderMslPayload(@NotNull ProviderMslPayload<?> pSrc) {
        super(pSrc);
        m_provider = pSrc.m_provider;
        m_property = pSrc.m_property;
    }

    /**
     * Result is the provider's own success flag; bInformWorld is passed through unchanged.
     */
    public boolean setValue(Object value, boolean bInformWorld) {
        return m_provider.setValue(m_property, value, bInformWorld);
    }

    abstract public P getValue();

    /**
     * Raw untyped provider value; each getValue override converts it and substitutes its own
     * default.
     */
    protected Object getValueDirect() {
        return m_provider.getValue(m_property);
    }

    abstract public String getType();

    @Override
    public String toString() {
        // For example "<base> [INT32] (Provider=5)": the bracket holds getType and the last field
        // holds the converted value, not the provider.
        return String.format("%s [%s] (Provider=%s)", super.toString(), getType(), getValue());
    }

}
