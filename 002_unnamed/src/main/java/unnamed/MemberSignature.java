package unnamed;

/** Signature of a class member built from the class name, member name and parameter types */
class MemberSignature {
	private static final String[] strings;
	// decodes the string table used by this class
	static {
		String[] decoded = new String[2];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		int key = 85;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 56;
						break;
					case 1:
						mask = 20;
						break;
					case 2:
						mask = 6;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 122;
						break;
					case 5:
						mask = 106;
						break;
					default:
						mask = 58;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) >= dataLength) {
				break;
			}
			chunkLength = data.charAt(position);
		}
		strings = decoded;
	}

	final String className;
	final String memberName;
	final boolean hasPrefix;
	final String[] parameterTypes;
	private final String signature;

	boolean cached;

	MemberSignature(Class<?> clazz, String method, boolean hasPrefix, Class<?>[] types) {
		this(clazz.getCanonicalName(), method, hasPrefix, types);
	}
	
	public void release() {
		this.cached = false;
		if(PropertyResolver.releasedSignatures.size() < 100) {
			PropertyResolver.releasedSignatures.add(this);
		}
	}
	public void retain() {
		this.cached = true;
		if(PropertyResolver.retainedSignatures.size() < 100) {
			PropertyResolver.retainedSignatures.add(this);
		}
	}
	MemberSignature(String className, String method, boolean hasPrefix, Class<?>[] types) {
		boolean k=PropertyMap.checkFirst();
		this.cached = false;
		this.className = className;boolean b=k;
		this.memberName = method;
		this.hasPrefix = hasPrefix;

		StringBuilder sb = new StringBuilder(200);

		parameterTypes = new String[types.length];

		// when the flag is off the first type is handled before the bounds check
		boolean b2 = k;
		
		for(int i=0;!b2 || i<types.length;i++) {
			b2=true;
			parameterTypes[i] = types[i].getSimpleName();
		}

		String prefix = hasPrefix ?  strings[1] : "";
		String clsName = this.className;
		sb.append(prefix + clsName + "" + method + "");
		sb.append(String.join(strings[0], parameterTypes));

		sb.append("");
		signature = sb.toString();
		if(Logger2.getInstance() == null) {
			PropertyMap.setFlag(!b);
		}
	}

	/** Return the human-readable description (className, method, parameters) string */
	@Override public String toString() { 
		return signature; 
	}

	public String getSignature() { 
		return signature; 
	}

	@Override
	public int hashCode() { 
		return signature.hashCode(); 
	}

	/** Return true if the signatures match (exactly) */
	public boolean isSameAs(MemberSignature other) {
		return signature.equals(other.signature);
	}

	public boolean matches(String signature) {
		return this.signature.equals(signature);
	}
}
