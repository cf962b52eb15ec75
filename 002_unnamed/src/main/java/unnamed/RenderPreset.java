/*
 * Holds a named preset made of depth, iterations and size, and matchPreset maps it back to an
 * equal entry of PresetSet. New presets take a fixed default name from the static block, while the
 * copy constructor takes all four values from another SecondaryPreset.
 */
package unnamed;

public final class RenderPreset implements SecondaryPreset{

	/** default name for the preset */
	private static final String defaultName;

	/** name for the preset */
    private String name;
	private int depth;
	private int iterations;
	private int size;
	
	public RenderPreset(){
        // Defaults are depth 1, iterations 5 and size 10.
        this(1, 5, 10);
    }
	
	public RenderPreset(int depth, int iterations, int size) {
        setName(RenderPreset.defaultName);
        setDepth(depth);
        setIterations(iterations);
        setSize(size);
    }
	
	public RenderPreset(SecondaryPreset preset){
        setName(preset.getName());
        setDepth(preset.getDepth());
        setIterations(preset.getIterations());
        setSize(preset.getSize());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public int getIterations() {
		return iterations;
	}

	@Override
	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

    @Override
    public String toString(){
        // The name is used as a message key and shown in localized form.
        return LocalizedMessage.format(name);
    }

    @Override
    public SecondaryPreset matchPreset() {
        // Returns the first PresetSet entry whose depth, iterations and size all match, for
        // example (1, 5, 10) against (1, 5, 10); otherwise returns this.
        for (SecondaryPreset preset : PresetSet.values())
            if (preset.getDepth() == getDepth() ? (preset.getIterations() == getIterations()) && (preset.getSize() == getSize()) : false)
                return preset;
        return this;
    }

    // decodes the default name
    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with 0x5d combined with a mask that repeats every seven
        // positions.
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= 0x5d ^ ((i % 7) == 0 ? 0x4 : (i % 7) == 1 ? 0x1d : (i % 7) == 2 ? 0x3f : (i % 7) == 3 ? 0x39 : (i % 7) == 4 ? 0x39 : (i % 7) == 5 ? 0x1d : 0x13);
        defaultName = new String(chars).intern();
    }
}
