/*
 * Turns an enum constant into a one-bit int flag from its ordinal, so ordinal 3 gives 8; flags are
 * combined, tested, set and cleared against int masks.
 */
package view.gen;

public interface IRvMaskEnum{

	int ordinal();
	default int asMask(){return 1 << ordinal();}
	default <T extends IRvMaskEnum>int or(T... masks) {return asMask() | getMask(masks);}
	default boolean match(int mask) {if((mask&asMask())!=0) return true; return false; }
	default int set(int mask) {return mask | asMask();}
	default int unset(int maskarray) {	return maskarray & ~asMask();}
	default boolean matchAny(int... masks){for(int mask:masks) if(match(mask)) return true; return false;}
	
	static <T extends IRvMaskEnum>int getMask(T... masks ) {
		int out = 0;
		for(T mask:masks) 
			out |= mask.asMask();
		return out;
	}
}
