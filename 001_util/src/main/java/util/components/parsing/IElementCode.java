package util.components.parsing;

import java.util.List;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * This is a basic "piece" of a code block during parsing.
 * <br> The main functionality of the object is an interface for getting/setting. 
 */
public interface IElementCode
{

    /***********************************************************************************************
     * Checks if this object is a single word.
     * @return 
     */
    public boolean isWord();

    /***********************************************************************************************
     * Checks if this object is a single element, i.e. not an array.
     * @return 
     */
    public default boolean isElement() { return isArray() == false; }

    /***********************************************************************************************
     * Checks if this object is an array of elements.
     * @return 
     */
    public boolean isArray();

    /**
     * This annotation applies to the method below despite sitting above the doc comment.
     */
    @Nullable
    /***********************************************************************************************
     * Returns this object as a unique word.
     * @return  returned string or {@code null} if it isn't a word
     */
    public String getWord();

    /**
     * This annotation applies to the method below despite sitting above the doc comment.
     */
    @Nullable
    /***********************************************************************************************
     * Returns this object as an array.
     * @return  Returned array or {@code null} if it isn't one
     */
    public List<IElementCode> getList();

    /***********************************************************************************************
     * Returns the elements of this object as strings.
     * @return 
     */
    public List<String> getListAsStrings();
    
    /***********************************************************************************************
     * Sets this object as a unique word.
     * @param   sWord string to set this object
     * @return 
     */
    public boolean setWord(@NotNull String sWord);

    /***********************************************************************************************
     * Sets this object as an array of elements.
     * @param   vElems elements to set
     * @return  whether the elements were accepted
     */
    public boolean setList(@NotNull List<IElementCode> vElems);
    
    /***********************************************************************************************
     * Tells if this object is empty, i.e. word is empty or array is empty.
     * @return 
     */
    public boolean isEmpty();

    /***********************************************************************************************
     * Tells if this object must be treated as having wildcard characters or elements. 
     * @return 
     */
    public boolean isWild();

    /***********************************************************************************************
     * Sets the wildcard flag directly.
     * @param b new flag value
     */
    public void setWild(boolean b);

    /***********************************************************************************************
     * Recomputes the wildcard flag from the content.
     * @return the new flag value
     */
    public boolean setWild();
    
    /***********************************************************************************************
     * Tries to convert this object's words into a valid calling of an {@link ElementCodeMethod}.
     * @return 
     */
    @Nullable
    public ElementCodeMethod parseTokensAsMethod();
    
    /***********************************************************************************************
     * Tells if this object must be evaluated before use.
     * @return 
     */
    public boolean needsEval();

} // IElementCode interface
