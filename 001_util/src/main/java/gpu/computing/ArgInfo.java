/*
 * Describes one OpenCL kernel argument: name, address scope, const flag, element type, tuple width
 * and pointer flag. Fields are filled by a constructor, init or the setters; toString renders them
 * as a C-style declaration and getByteSize gives one element's width.
 */
package gpu.computing;

import util.logging.Rvlog;

public class ArgInfo {
    String m_name;
    RvKernel.CLScope m_scope;
    boolean m_isConst;
    CLType m_type;
    short m_tuple;
    boolean m_isVect;

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    public RvKernel.CLScope getScope() {
        return m_scope;
    }

    public void setScope(RvKernel.CLScope scope) {
        this.m_scope = scope;
    }

    public boolean isConst() {
        return m_isConst;
    }

    public void setIsConst(boolean isConst) {
        this.m_isConst = isConst;
    }

    public CLType getType() {
        return m_type;
    }

    public void setType(CLType type) {
        this.m_type = type;
    }

    public short getTuple() {
        return m_tuple;
    }

    public void setTuple(short tuple) {
        this.m_tuple = tuple;
    }

    public boolean isVect() {
        return m_isVect;
    }

    public void setIsVect(boolean isVect) {
        this.m_isVect = isVect;
    }



    ArgInfo(String name, RvKernel.CLScope scope, boolean is_const, CLType type, short tuple, boolean is_vect) {
        init(name,scope,is_const,type,tuple,is_vect);
    }
    /**
     * The defaults give an unnamed private void scalar, so getByteSize on an untouched instance
     * returns 0 and logs an error.
     */
    ArgInfo() {
        init(null, RvKernel.CLScope.PRIVATE,false,CLType.CL_VOID,(short) 1,false);
    }

    public void init(String name, RvKernel.CLScope scope, boolean is_const, CLType type, short tuple, boolean is_vect) {
        this.m_scope=scope;
        this.m_isConst=is_const;
        this.m_type=type;
        this.m_isVect=is_vect;
        this.m_tuple=tuple;
        this.m_name=name;
    }

    @Override
    public String toString() {
        //compose into one string
        String sOut = "";
        // The scope label is looked up by ordinal, so RvKernel.CLScopeNames must list its names in
        // the same order as the CLScope constants.
        sOut += RvKernel.CLScopeNames[m_scope.ordinal()] + " ";
        if (m_isConst == true)  sOut += "const ";
        sOut+= m_type.getName();
        // A tuple above 1 is appended with no space, so a float with tuple 4 prints as float4,
        // then float4* when the pointer flag is set.
        if (m_tuple>1) sOut += String.format("%d", m_tuple);
        if (m_isVect == true) sOut += "*";
        sOut += " " + m_name;
        return sOut;
    }

    public int getByteSize(){
        // Tuple times type width, e.g. 4 x 4 bytes for a float4 gives 16; the pointer flag does
        // not change the size.
        int sz = (m_tuple * m_type.getBytes());
        if (sz == 0) Rvlog.logger.error("argInfo::getByteSize() returned 0!");
        return sz;
    }


}
