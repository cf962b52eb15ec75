/*
 * Hands out Java 3D appearances bound to GLSL shader programs, with one manager per program name
 * kept in a static map and a default manager that gives plain flat appearances. Shader sources
 * "<path>.vs" and "<path>.fs" are scanned line by line for uniform and attribute declarations and
 * compiled into a ShaderDefinition, cached by path and shared by every manager that loads that
 * path. Each manager observes its definition, so any reload (first load, or a file change under
 * the live_shader_folder environment variable) re-initialises every appearance it has spawned and
 * not freed. Spawned appearances carry a UserData naming their owner and canvas, which isMine,
 * getFor and texture lookup read back. Freed appearances go into one static deque shared by all
 * managers: shaded ones at the head, flat ones at the tail.
 */
package util.appearance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GLSLShaderProgram;
import org.jogamp.java3d.Shader;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttribute;
import org.jogamp.java3d.ShaderAttributeArray;
import org.jogamp.java3d.ShaderAttributeBinding;
import org.jogamp.java3d.ShaderAttributeObject;
import org.jogamp.java3d.ShaderAttributeSet;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.ShaderError;
import org.jogamp.java3d.ShaderProgram;
import org.jogamp.java3d.SourceCodeShader;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Tuple4i;

import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.RvPanelActionHelper;

/**
 * This class manages Appearances
 *
 */
public class RvManagedAppearance {
	/**
	 * the possible types of pooling
	 */
	enum poolType {
		/**
		 * Shaded appearances are kept at the head of the shared deque, and s_poolShaded counts
		 * them. Pop and add change the deque and the counter together under the deque's lock, so
		 * the count always matches the head segment.
		 */
		SHADED {
			@Override
			int numPooled(){
				return s_poolShaded.get();
			}

			@Override
			ShaderAppearance pop(){
				synchronized(s_freeShAppearances){
					// With 3 shaded and 2 flat entries, numPooled is 3 and pollFirst returns a
					// shaded one. The cast holds only because this pool type alone adds at the
					// front.
					if(numPooled()>0){
						s_poolShaded.decrementAndGet();
						return (ShaderAppearance)s_freeShAppearances.pollFirst();
					}else{
						return null;
					}
				}
			}

			@Override
			void add(final Appearance app){
				synchronized(s_freeShAppearances){
					// Once a pool holds MAX_POOL (500) entries, further freed appearances are
					// simply not kept.
					if(numPooled()<MAX_POOL){
						s_freeShAppearances.addFirst(app);
						s_poolShaded.incrementAndGet();
					}
				}
			}
		},
		/**
		 * The flat count is not stored. It is the total size minus the shaded counter, e.g. 7
		 * entries with 4 shaded gives 3 flat. Both values are read under the lock so they stay
		 * consistent with each other.
		 */
		FLAT {
			@Override
			int numPooled(){
				synchronized(s_freeShAppearances){
					return s_freeShAppearances.size()-s_poolShaded.get();
				}
			}

			@Override
			Appearance pop(){
				synchronized(s_freeShAppearances){
					if(numPooled()>0){
						// The tail only ever receives flat appearances, so pollLast never returns
						// a shaded one while the counter is in step.
						return s_freeShAppearances.pollLast();
					}else{
						return null;
					}
				}
			}

			@Override
			void add(final Appearance app){
				synchronized(s_freeShAppearances){
					if(numPooled()<MAX_POOL){
						s_freeShAppearances.addLast(app);
					}
				}
			}
		},
		/**
		 * Only reports the total number of pooled appearances. Pop and add throw, because a caller
		 * must choose one end of the deque.
		 */
		ALL {
			@Override
			int numPooled(){
				return s_freeShAppearances.size();
			}

			@Override
			ShaderAppearance pop(){
				throw new UnsupportedOperationException("ALL is a composite type");
			}

			@Override
			void add(final Appearance app){
				throw new UnsupportedOperationException("ALL is a composite type");
			}
		};

		abstract int numPooled();
		abstract Appearance pop();
		abstract void add(final Appearance app);
	}

	/**
	 * the supported shader uniform or attribute types
	 */
	public enum UniformTypes {
		/**
		 * Maps each supported GLSL type to the Java class its value must be an instance of. Names
		 * ending in "_" are the array forms.
		 */
		INT(Integer.class),  FLOAT(Float.class),

		VEC2(Tuple2f.class),  VEC3(Tuple3f.class),  VEC4(Tuple4f.class),
		IVEC2(Tuple2i.class), IVEC3(Tuple3i.class), IVEC4(Tuple4i.class),

		MATRIX3(Matrices.Mat3f.class),
		MATRIX4(Matrices.Mat4f.class),

		SAMPLER2D(Integer.class),
		SAMPLER2DARRAY(Integer.class),

		INT_(Integer[].class),  FLOAT_(Float[].class),

		VEC2_(Tuple2f[].class),  VEC3_(Tuple3f[].class),  VEC4_(Tuple4f[].class),
		IVEC2_(Tuple2i[].class), IVEC3_(Tuple3i[].class), IVEC4_(Tuple4i[].class),

		MAT3_(Matrices.Mat3f[].class),
		MAT4_(Matrices.Mat4f[].class);

		private Class<?> type;

		UniformTypes(final Class<?> type){
			this.type = type;
		}

		/**
		 * Returns the Java class name, not the constant name, so VEC3 prints as the Tuple3f class
		 * name.
		 */
		@Override
		public String toString(){
			return type.getName();
		}
	}

	/**
	 * the concrete uniform types (UniformTypes doesn't know about arrays)
	 */
	private enum UniformType {
		/**
		 * The constant names match upper-cased GLSL type names, so valueOf can resolve a parsed
		 * declaration directly. Each constant pairs a UniformTypes with the array flag used by
		 * createUniform.
		 */
		INT(UniformTypes.INT),  FLOAT(UniformTypes.FLOAT),

		VEC2(UniformTypes.VEC2),  VEC3(UniformTypes.VEC3),  VEC4(UniformTypes.VEC4),
		IVEC2(UniformTypes.IVEC2), IVEC3(UniformTypes.IVEC3), IVEC4(UniformTypes.IVEC4),

		MATRIX3(UniformTypes.MATRIX3),
		MATRIX4(UniformTypes.MATRIX4),

		SAMPLER2D(UniformTypes.SAMPLER2D),
		SAMPLER2DARRAY(UniformTypes.SAMPLER2DARRAY),

		/**
		 * The array flag makes createUniform wrap the value in a ShaderAttributeArray.
		 */
		INT_(UniformTypes.INT_, true),  FLOAT_(UniformTypes.FLOAT_, true),

		VEC2_(UniformTypes.VEC2_, true),  VEC3_(UniformTypes.VEC3_, true),  VEC4_(UniformTypes.VEC4_, true),
		IVEC2_(UniformTypes.IVEC2_, true), IVEC3_(UniformTypes.IVEC3_, true), IVEC4_(UniformTypes.IVEC4_, true),

		MAT3_(UniformTypes.MAT3_, true),
		MAT4_(UniformTypes.MAT4_, true);

		public final boolean isArray;
		private final UniformTypes m_type;

		public Class<?> getType(){return m_type.type;}

		/**
		 * Builds a fresh attribute holding a zero or default value, so each call gives independent
		 * storage. A name starting with "GL_" becomes a binding to the matching lower-case gl_
		 * built-in instead, e.g. "GL_ModelViewMatrix" binds to "gl_ModelViewMatrix", and carries
		 * no value.
		 */
		public ShaderAttribute createUniform(final String name){
			ShaderAttribute ret;
			if(name.startsWith("GL_")){
				ret = new ShaderAttributeBinding(name, name.replace("GL_", "gl_"));
			}else{
				final Object value;
				switch(m_type){
					case INT:{
						value = Integer.valueOf(0);
						break;
					}
					case FLOAT:{
						value = Float.valueOf(0);
						break;
					}
					case VEC2:{
						value = new Points.Point2f();
						break;
					}
					case VEC3:{
						value = new Points.Point3f();
						break;
					}
					case VEC4:{
						value = new Points.Point4f();
						break;
					}
					case IVEC2:{
						value = new Points.Point2i();
						break;
					}
					case IVEC3:{
						value = new Points.Point3i();
						break;
					}
					case IVEC4:{
						value = new Points.Point4i();
						break;
					}
					case MATRIX3:{
						value = new Matrices.Mat3f();
						break;
					}
					case MATRIX4:{
						value = new Matrices.Mat4f();
						break;
					}
					// Samplers start on unit 0. The real unit numbers are assigned later by
					// setShaders and initAppearance.
					case SAMPLER2D:
					case SAMPLER2DARRAY:{
						value = Integer.valueOf(0);
						break;
					}
					// Array uniforms start as zero-length arrays of their element type.
					case INT_:{
						value = new Integer[0];
						break;
					}
					case FLOAT_:{
						value = new Float[0];
						break;
					}
					case VEC2_:{
						value = new Points.Point2f[0];
						break;
					}
					case VEC3_:{
						value = new Points.Point3f[0];
						break;
					}
					case VEC4_:{
						value = new Points.Point4f[0];
						break;
					}
					case IVEC2_:{
						value = new Points.Point2i[0];
						break;
					}
					case IVEC3_:{
						value = new Points.Point3i[0];
						break;
					}
					case IVEC4_:{
						value = new Points.Point4i[0];
						break;
					}
					case MAT3_:{
						value = new Matrices.Mat3f[0];
						break;
					}
					case MAT4_:{
						value = new Matrices.Mat4f[0];
						break;
					}
					// Reflective fallback for a constant not listed above. Array types need a
					// constructor taking a length, others a no-argument constructor. Any failure
					// is logged and null is returned.
					default:{
						try{
							if(isArray){
								value = m_type.type.getConstructor(int.class).newInstance(0);
							}else{
								value = m_type.type.getConstructor().newInstance();
							}
						}catch(final Exception e){
							Rvlog.flash("problem");
							return null;
						}
						break;
					}
				}
				// Arrays go into ShaderAttributeArray; scalars, vectors, matrices and samplers go
				// into ShaderAttributeValue.
				if(isArray){
					ret = new ShaderAttributeArray(name, value);
				}else{
					ret = new ShaderAttributeValue(name, value);
				}
			}
			return ret;
		}

		UniformType(final UniformTypes type){
			this(type, false);
		}

		UniformType(final UniformTypes type, final boolean isArray){
			m_type = type;
			this.isArray = isArray;
		}

		/**
		 * Drops an array length and appends "_", so "VEC3[4]" becomes VEC3_ and "FLOAT" stays
		 * FLOAT. An unknown name throws IllegalArgumentException from valueOf, which the per-line
		 * catch in the shader parser logs.
		 */
		static UniformType uniformValueOf(final String s){
			final int idx = s.indexOf("[");
			if(idx==-1){
				return UniformType.valueOf(s);
			}else{
				return UniformType.valueOf(s.substring(0, idx)+"_");
			}
		}
	}

	/**
	 * a shader uniform
	 */
	private record UniformDefinition(@NotNull String name, @NotNull UniformType type){
		/**
		 * Both components are required; a null name or type fails here.
		 */
		UniformDefinition{
			Objects.requireNonNull(type);
			Objects.requireNonNull(name);
		}
	}

	/**
	 * a {@link ShaderDefinition} defines the shaders and their uniforms
	 *
	 */
	private static class ShaderDefinition extends Observable {
		/**
		 * Shaders read at the last setShaders call. isValid treats null or an empty array as
		 * having no program, which makes owning managers report themselves unshaded.
		 */
		private Shader[] shaders;
		/**
		 * Declaration order of this list sets the shader attribute name order and the texture unit
		 * given to each sampler.
		 */
		public final ArrayList<UniformDefinition> uniforms;
		/**
		 * Replaced on each setShaders call. The same program object is installed on every
		 * appearance of every manager using this definition.
		 */
		private ShaderProgram shaderProgram;
		/**
		 * Number of SAMPLER2D and SAMPLER2DARRAY uniforms at the last setShaders call.
		 * initAppearance sizes an appearance's texture unit array to this count.
		 */
		private int m_numSamplers;
		final String programName;
		/**
		 * Sampler uniform names in unit order: entry i is bound to texture unit i.
		 */
		private String[] m_samplerNames = new String[0];
		/**
		 * Names from "attribute" lines of the vertex shader, handed to the program as vertex
		 * attribute names.
		 */
		private String[] m_vaNames = new String[0];

		public ShaderDefinition(final String programName){
			uniforms = new ArrayList<>();
			this.programName = programName;
		}

		public void addAttributeName(final String name){
			// Grows the array by one on each call, keeping declaration order. A repeated name is
			// appended again.
			final String[] newNames = Arrays.copyOf(m_vaNames, m_vaNames.length+1);
			newNames[m_vaNames.length] = name;
			m_vaNames = newNames;
		}

		public String [] samplerNames(){
			return m_samplerNames;
		}

		/**
		 * Builds a new set with fresh default-valued attributes on each call, so no two
		 * appearances share writable values. Only value and array attributes get ALLOW_VALUE_WRITE
		 * so they can change once live; bindings are not ShaderAttributeObjects and are added as
		 * they are.
		 */
		public ShaderAttributeSet shaderAttributeSetClone(){
			final ShaderAttributeSet ret = new ShaderAttributeSet();
			for(final var entry:uniforms){
				final String name = entry.name;
				final UniformType type = entry.type;
				final ShaderAttribute attribute = type.createUniform(name);
				final ShaderAttributeObject attributeObject = attribute instanceof final ShaderAttributeObject obj ? obj : null;
				if(attributeObject!=null){
					attributeObject.setCapability(ShaderAttributeObject.ALLOW_VALUE_WRITE);
				}
				ret.put(attribute);
			}
			return ret;
		}

		/**
		 * Names in declaration order, GL_ bindings included.
		 */
		public String[] getUniformNames(){
			final int size = uniforms.size();
			final String[] ret = new String[size];
			for(int i = 0; i<size; i++){
				ret[i] = uniforms.get(i).name;
			}
			return ret;
		}

		/**
		 * Returns the type of the first definition with this name, or null when the name is
		 * unknown.
		 */
		public UniformType getUniformType(final String name){
			for(final var def:uniforms){
				if(RvUtil.equalityCheck(def.name, name)){
					return def.type;
				}
			}
			return null;
		}

		/**
		 * Builds a new program from the uniforms and vertex attribute names parsed so far, so
		 * those must be added before this call. Samplers are numbered 0, 1, 2... in declaration
		 * order: uniforms [tex sampler2D, color vec4, lut sampler2D] give tex unit 0, lut unit 1
		 * and a count of 2. Ends by notifying observers so each manager re-initialises its
		 * appearances.
		 */
		public void setShaders(final Shader[] shaders){
			this.shaders = shaders;
			final String[] attrNames = getUniformNames();
			shaderProgram = new GLSLShaderProgram();
			shaderProgram.setShaderAttrNames(attrNames);
			int samplerID = 0;
			final List<String> names = new ArrayList<>();
			for(final var entry:uniforms){
				final String name = entry.name;
				final UniformType type = entry.type;
				final ShaderAttribute attribute = type.createUniform(name);
				final ShaderAttributeObject attributeObject = attribute instanceof final ShaderAttributeObject obj ? obj : null;
				if(attributeObject!=null && (type==UniformType.SAMPLER2D || type==UniformType.SAMPLER2DARRAY)){
					attributeObject.setValue(samplerID);
					samplerID++;
					names.add(name);
				}
			}
			shaderProgram.setShaders(shaders);
			shaderProgram.setVertexAttrNames(m_vaNames);
			m_numSamplers = samplerID;
			m_samplerNames = new String [names.size()];
			for(int i = 0; i<names.size(); i++){
				final String name = names.get(i);
				m_samplerNames[i] = name;
			}
			// Observable only calls its observers when the changed flag is set, so this must come
			// before notifyObservers.
			setChanged();
			notifyObservers();
		}

		/**
		 * True when at least one shader stage was read.
		 */
		public boolean isValid(){
			return shaders!=null && shaders.length>0;
		}

		/**
		 * Run before a reload so re-parsing does not pile up old declarations. Sampler names and
		 * count are kept until the next setShaders.
		 */
		void clearUniforms(){
			uniforms.clear();
			m_vaNames = new String[0];
		}

		/**
		 * Upper-cases the GLSL type and turns an exact "MAT3" or "MAT4" into MATRIX3 or MATRIX4,
		 * so "vec3" gives VEC3 and "mat4" gives MATRIX4. "mat4[2]" does not match that rule and
		 * becomes MAT4_ through uniformValueOf. A name seen again with the same type is kept once.
		 * If the types differ, the first definition stays and an error is logged, but the newly
		 * parsed type is still returned.
		 */
		public UniformType addUniform(final String name, final String representation){
			final UniformType ret = UniformType.uniformValueOf(representation.toUpperCase().replaceFirst("^MAT([34])$", "MATRIX$1"));
			final var prev = getUniformType(name);
			if(prev==null){
				uniforms.add(new UniformDefinition(name, ret));
			}else if(prev!=ret){
				Rvlog.logger.error("multiple definition of uniform : "+name);
			}
			return ret;
		}

		public int getNumSamplers(){
			return m_numSamplers;
		}

		Runnable m_notifyRunnable = new Runnable(){
			@Override
			public void run(){
				ShaderDefinition.super.notifyObservers();
			}
		};

		@Override
		public void notifyObservers(){
			super.notifyObservers();
		}
	}

	/**
	 * a setter for Shader Attribute Values
	 */
	public static class AttributeSetter {
		/**
		 * Holds one attribute so that repeated updates skip the name lookup and type check done by
		 * geUniformValueSetter.
		 */
		private ShaderAttributeObject m_attr;
		private ShaderAppearance m_app;

		public AttributeSetter(final @NotNull ShaderAttributeObject attr, final ShaderAppearance app){
			m_attr = attr;
			m_app = app;
		}

		/**
		 * set the attribute value, unless its the same value <br>
		 * return true if the value was changed
		 */
		public boolean setIfDifferent(final Object value){
			// value must be non-null, since its equals method does the comparison.
			if(value.equals(m_attr.getValue())){
				return false;
			}else{
				m_attr.setValue(value);
				return true;
			}
		}

		/**
		 * set the attribute value, anyway
		 */
		public void setAnyway(final Object value){
			m_attr.setValue(value);
		}
	}

	/**
	 * constant null setter
	 */
	public static AttributeSetter NULL_SETTER = new AttributeSetter(null, null){

		// Returned by geUniformValueSetter when the lookup fails, so callers can use the result
		// without a null check. Both methods ignore the value.
		@Override
		public void setAnyway(final Object value){}

		@Override
		public boolean setIfDifferent(final Object value){
			return false;
		}
	};

	/**
	 * Attached as the user data of each spawned appearance. owner drives isMine and getFor;
	 * context selects the per-canvas texture copy when the clone setting is on.
	 */
	static class UserData {
		public RvManagedAppearance owner;
		public Canvas3D context;

		public UserData(final RvManagedAppearance owner, final Canvas3D context){
			super();
			this.owner = owner;
			this.context = context;
		}
	}

	/**
	 * @param app
	 *            the app
	 * @param index
	 *            the index
	 * @param texture
	 *            the texture
	 * @return this
	 */
	public RvManagedAppearance setTextureAtIndex(final Appearance app, final int index, final TextureResource texture){
		// Dispatches through the overridable setTexture, so the default manager's behaviour
		// applies to flat appearances.
		return setTexture(app, index, texture);
	}

	/**
	 * sets a texture to an appearance
	 *
	 * @param app
	 *            the appearance you want to set the texture on
	 * @param index
	 *            the index into the TextureUnitState array
	 * @param texture
	 *            the texture resource that holds your data
	 * @return this
	 */
	protected RvManagedAppearance setTexture(final @NotNull Appearance app, final int index, final @Nullable TextureResource texture){
		// Checks run in order: ownership, then that the texture is loaded, then that the index is
		// within the unit count. The unit count equals the program's sampler count set by
		// initAppearance, so a shader with two samplers accepts index 0 or 1. A null texture
		// clears the unit.
		if(!isMine(app)){
			throw new IllegalStateException("Appearance is not managed by this instance");
		}else if(texture!=null && !texture.isReady()){
			throw new IllegalStateException("Appearance can't use a texture that's not yet loaded");
		}else if(app.getTextureUnitCount()<=index){
			throw new IllegalStateException("Appearance doesn't have that many TUSes");
		}
		final Texture texobj = extractTexture(app, texture);
		// A non-null resource that yields no Texture for this appearance's canvas is rejected.
		// Only an explicit null is allowed to clear the unit.
		if(texture!=null && texobj==null){
			throw new IllegalStateException("Appearance couldn't find texture");
		}
		final TextureUnitState tus = app.getTextureUnitState(index);
		tus.setTexture(texobj);
		return this;
	}

	/**
	 * @param app
	 *            the app
	 * @param index
	 *            the index
	 * @param texture
	 *            the texture
	 * @return this
	 */
	public RvManagedAppearance setTextureAtIndex(final Appearance app, final int index, final RvTexture texture){
		return setTexture(app, index, texture);
	}

	/**
	 * sets a texture to an appearance
	 *
	 * @param app
	 *            the appearance you want to set the texture on
	 * @param index
	 *            the index into the TextureUnitState array
	 * @param t
	 *            the RvTexture that exposes a Texture
	 * @return this
	 */
	protected RvManagedAppearance setTexture(final @NotNull Appearance app, final int index, final @Nullable RvTexture t){
		// Unlike the TextureResource variant, there is no readiness check and no check on a null
		// result, so a texture that yields nothing just clears the unit.
		if(!isMine(app)){
			throw new IllegalStateException("Appearance is not managed by this instance");
		}else if(app.getTextureUnitCount()<=index){
			throw new IllegalStateException("Appearance doesn't have that many TUSes");
		}
		final Texture texobj = extractTexture(app, t);
		final TextureUnitState tus = app.getTextureUnitState(index);
		tus.setTexture(texobj);
		return this;
	}

	/**
	 * When the clone setting is on, the appearance must carry a UserData; its canvas picks the
	 * per-context copy. Otherwise the resource is asked with a null context.
	 */
	@Nullable
	protected static Texture extractTexture(final Appearance app, final @Nullable TextureResource tResource){
		if(tResource==null){
			return null;
		}else if(RvGraphicalSettings.SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG){
			final UserData userData = (UserData)app.getUserData();
			final Canvas3D context = userData.context;
			return tResource.getForContext(context);
		}else{
			return tResource.getForContext(null);
		}
	}

	@Nullable
	protected static Texture extractTexture(final Appearance app, final @Nullable RvTexture t){
		if(t==null){
			return null;
		}else if(RvGraphicalSettings.SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG){
			final UserData userData = (UserData)app.getUserData();
			return t.getForContext(userData);
		}else{
			return t.getWithoutContext();
		}
	}

	protected boolean isMine(final Appearance app){
		final Object userData = app.getUserData();
		// True only when the user data is a UserData owned by this instance. spawn replaces the
		// user data, so ownership moves with each re-spawn of a pooled appearance.
		if(userData instanceof final UserData ud){
			if(ud.owner==this){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * set a shader uniform to a value
	 *
	 * @param app
	 *            the Appearance which you want to set the uniform value for
	 * @param name
	 *            the name of the uniform to set
	 * @param value
	 *            the value of the uniform to set
	 */
	public void setUniformValue(final ShaderAppearance app, final String name, final Object value){
		setUniformValue(app, name, value, false);
	}

	/**
	 *
	 * @param app
	 *            the Appearance which you want to set the uniform value for
	 * @param name
	 *            the name of the uniform to set
	 * @param value
	 *            the value of the uniform to set
	 * @param forceValue
	 *            if false, the value is only set when it differs from the current one
	 */
	public void setUniformValue(final ShaderAppearance app, final String name, final Object value, final boolean forceValue){
		// The value is silently dropped if app is null, the name is unknown to this manager's
		// definition, the value is not an instance of the expected class, or the appearance's set
		// lacks the name. For example, an Integer sent to a FLOAT uniform is ignored because
		// Float.class.isInstance fails.
		final Class<?> type = getUniformType(name);
		if(app!=null && type!=null && type.isInstance(value)){
			final ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
			if(attr!=null){
				// Without forceValue, a value equal to the current one skips setValue.
				if(forceValue || !attr.getValue().equals(value)){
					attr.setValue(value);
				}
			}
		}
	}

	/**
	 * @param type
	 *            you might want to get the type from {@link UniformType} via its {@link UniformType#getType()} method.
	 */
	public AttributeSetter geUniformValueSetter(final ShaderAppearance app, final String name, final Class<?> type){
		// Checks the requested class rather than an instance, using isAssignableFrom: a FLOAT
		// uniform accepts Float.class. On any failure an error is logged and NULL_SETTER is
		// returned.
		final Class<?> typeInternal = getUniformType(name);
		if(app!=null && typeInternal!=null && typeInternal.isAssignableFrom(type)){
			final ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
			if(attr!=null){
				return new AttributeSetter(attr, app);
			}
		}
		Rvlog.logger.error(MessageFormat.format("Appearance : {0} this attribute doesnt exist or is not of type {1} .", name, type.getSimpleName()));
		return NULL_SETTER;
	}

	public Object getUniformValue(final ShaderAppearance app, final String name){
		// No type check here. Returns null when the name is not in this appearance's attribute
		// set.
		final ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
		if(attr!=null){
			return attr.getValue();
		}else{
			return null;
		}
	}

	private Class<?> getUniformType(final String name){
		// Null when the manager is unshaded or the name is unknown, which turns the uniform
		// setters into no-ops.
		if(isShaded()){
			final UniformType type = m_shaderDefinition.getUniformType(name);
			if(type!=null){
				return type.getType();
			}
		}
		return null;
	}

	// SECTION CONSTRUCTORS

	private RvManagedAppearance(){
		// An empty name makes setShaders skip loading, leaving the manager unshaded.
		this("");
	}

	private RvManagedAppearance(final String programName){
		// Wrapped so that single add and remove calls from spawn and free are synchronized on the
		// list.
		m_usedAppearances = Collections.synchronizedList(new ArrayList<>());
		// Loads the program straight away. Load errors are logged inside setShaders and leave the
		// manager without a definition.
		setShaders(programName);
	}

	// !SECTION

	// SECTION STATIC GETTER

	/**
	 * map to keep track of the managed appearances with their id
	 */
	private static final Map<String, RvManagedAppearance> s_apps = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Flat-appearance manager, returned by getFor for a null or empty name.
	 */
	public static final RvManagedAppearance DEFAULT = DefaultManagedAppearance.Instance;

	/**
	 * With an empty name this reaches the default manager, whose spawn override returns a flat
	 * Appearance.
	 */
	public static Appearance spawnFor(final String programName, final Canvas3D context){
		return getFor(programName).spawn(context);
	}

	/**
	 * fetches an appearance generator for the shader image given
	 *
	 * @param programName
	 *            the name of the shader program(folder)
	 * @return a shader appearance generator for the given program
	 */
	public static RvManagedAppearance getFor(final String programName){
		if(RvUtil.isNullOrEmpty(programName)){
			return DEFAULT;
		}
		// One manager per name, created on first request: getFor("PovItem") twice returns the same
		// instance.
		return s_apps.computeIfAbsent(programName, RvManagedAppearance::new);
	}

	public static RvManagedAppearance getFor(final Appearance app){
		// Any non-shader appearance maps to DEFAULT without looking at its user data.
		if(app instanceof final ShaderAppearance shapp){
			return getFor(shapp);
		}else{
			return DEFAULT;
		}
	}

	public static RvManagedAppearance getFor(final ShaderAppearance app){
		// Returns null for a shader appearance that no manager spawned.
		final Object userData = app.getUserData();
		if(userData instanceof final UserData ud){
			return ud.owner;
		}else{
			return null;
		}
	}

	/**
	 * return the appearance to the pool, so it can be re-used<br>
	 * you lose your appearance as soon as you call this method on it
	 */
	public void free(final Appearance app){
		// Removal from the used list doubles as the ownership check. An appearance not in the
		// list, for example one freed twice, only triggers a warning and is not pooled.
		final boolean remove = m_usedAppearances.remove(app);
		// The pool is chosen from the appearance's own class, not the manager's current shading.
		final poolType type = app instanceof ShaderAppearance
				?poolType.SHADED
				:poolType.FLAT;
		if(remove){
			type.add(app);
		}else{
			Rvlog.logger.warn("the given appearance doesn't belong to us");
		}
	}

	/**
	 * get a shader appearance (so not flat)
	 */
	public Appearance spawn(final Canvas3D context){
		// Defaults to a shader appearance; DefaultManagedAppearance overrides this to return flat
		// ones.
		return spawnShaded(context);
	}

	/**
	 * get a shader appearance (so not flat)
	 */
	public ShaderAppearance spawnShaded(final Canvas3D context){
		// Thrown when the definition is missing or has no shaders, for example when neither .vs
		// nor .fs could be read.
		if(!isShaded()){
			throw new IllegalAccessError("appearance is not shaded, it can't give shader appearances");
		}else{
			// A pooled appearance may come from any manager, since the pool is shared; it is
			// re-owned and re-initialised below.
			ShaderAppearance appearance = (ShaderAppearance)poolType.SHADED.pop();
			// An appearance still live in a scene graph is not reused. A new one is built with the
			// write capabilities that initAppearance and setTexture need, because Java 3D
			// capabilities can only be set before an object goes live.
			if(appearance==null || appearance.isLive()){
				appearance = new ShaderAppearance();
				appearance.setCapability(ShaderAppearance.ALLOW_SHADER_PROGRAM_WRITE);
				appearance.setCapability(ShaderAppearance.ALLOW_SHADER_ATTRIBUTE_SET_WRITE);
				appearance.setCapability(ShaderAppearance.ALLOW_TEXTURE_WRITE);
				appearance.setCapability(ShaderAppearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
				appearance.setCapability(ShaderAppearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
			}
			// Replacing the user data transfers ownership to this manager and records the canvas
			// for texture lookup.
			appearance.setUserData(new UserData(this, context));
			m_usedAppearances.add(appearance);
			initAppearance(appearance);
			return appearance;
		}
	}

	// !SECTION

	// SECTION APPEARANCE LOGIC

	// SECTION SHADERS

	/**
	 * Set the shaders that are to be used by this manager<br>
	 * <b>IMPORTANT :</b> Will actively update the appearances being used by the pool<br>
	 * <br>
	 *
	 * @param programName
	 *            name of the folder to fetch shader from
	 */
	public void setShaders(final String programName){
		setShaders(programName, false);
	}

	/**
	 * The name is recorded even when empty, but an empty name leaves the current definition in
	 * place. With forceCache the live shader folder is bypassed.
	 */
	public void setShaders(final String programName, final boolean forceCache){
		m_shaderName = programName;
		if(!RvUtil.isNullOrEmpty(programName)){
			try{
				final ShaderDefinition def = getShaders(programName, forceCache);
				setShaderDefinition(def);
			}catch(final Throwable e){
				Rvlog.logger.error("The shaders at"+programName+" threw an error : "+e.getMessage());
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	/**
	 * Skipping the same instance avoids registering the observer twice. Moving the observer means
	 * reloads of the old definition no longer touch this manager's appearances. updateDefinition
	 * runs at once because a cached definition sent its notification before this manager was
	 * observing it.
	 */
	private void setShaderDefinition(final ShaderDefinition def){
		if(m_shaderDefinition==def){
			return;
		}
		if(m_shaderDefinition!=null){
			m_shaderDefinition.deleteObserver(m_defObserver);
		}
		m_shaderDefinition = def;
		if(m_shaderDefinition!=null){
			m_shaderDefinition.addObserver(m_defObserver);
			updateDefinition();
		}
	}

	private void updateDefinition(){
		// An invalid definition is logged and the existing appearances are left unchanged.
		if(m_shaderDefinition.isValid()){
			for(final Appearance app:m_usedAppearances){
				updateAppearance(app);
			}
		}else{
			Rvlog.logger.error("The shaders at "+m_shaderDefinition.programName+" are not valid.");
		}
	}

	/**
	 * Snapshots each uniform by name, re-initialises the appearance (which installs fresh
	 * defaults), then writes the old values back. setUniformValue drops values that no longer fit.
	 * For example, if "scale" changes from float to int, the stored Float fails the Integer check
	 * and the uniform stays 0. A name that is new has a null snapshot, which also fails isInstance
	 * and keeps its default.
	 */
	protected synchronized void updateAppearance(final Appearance app){
		if(isShaded() && app instanceof final ShaderAppearance shapp){
			final String[] uniformNames = m_shaderDefinition.getUniformNames();
			final Object[] uniformValues = new Object[uniformNames.length];
			for(int i = 0; i<uniformNames.length; i++){
				final String name = uniformNames[i];
				uniformValues[i] = getUniformValue(shapp, name);
			}
			initAppearance(shapp);
			for(int i = 0; i<uniformNames.length; i++){
				final String name = uniformNames[i];
				setUniformValue(shapp, name, uniformValues[i]);
			}
		}
	}

	protected void initAppearance(final Appearance app){
		// Flat appearances have no program or uniforms to set up.
		if(app instanceof final ShaderAppearance shapp){
			initAppearance(shapp);
		}
	}

	protected void initAppearance(final ShaderAppearance shapp){
		// Installs the shared program and a fresh attribute set, then numbers samplers 0..n-1 in
		// the same order setShaders used. The texture unit array is rebuilt only when its size
		// differs from the sampler count, which drops bound textures. With an equal count, a
		// recycled appearance keeps its previous textures until setTexture replaces them.
		final int oldLen = shapp.getTextureUnitCount();
		final int numSamplers = m_shaderDefinition.getNumSamplers();
		shapp.setShaderProgram(m_shaderDefinition.shaderProgram);
		shapp.setShaderAttributeSet(m_shaderDefinition.shaderAttributeSetClone());
		final String[] samplerNames = m_shaderDefinition.samplerNames();
		for(int i = 0; i<samplerNames.length; i++){
			final String name = samplerNames[i];
			// i is boxed to an Integer, which passes the Integer type check of SAMPLER2D and
			// SAMPLER2DARRAY uniforms.
			setUniformValue(shapp, name, i);
		}
		if(oldLen!=numSamplers){
			shapp.setTextureUnitState(getExpandedTUSArray(numSamplers, null));
		}
	}

	/**
	 * Returns size units. Entries below the previous array's length are deep clones of it; the
	 * rest are empty units with ALLOW_STATE_WRITE so setTexture can fill them. For size 3 and a
	 * previous array of length 1: unit 0 is a clone and units 1 and 2 are new.
	 */
	private static TextureUnitState[] getExpandedTUSArray(final int size, final TextureUnitState[] previous){
		final TextureUnitState[] newTus = new TextureUnitState[size];
		for(int i = 0; i<size; i++){
			final int preVLength = previous==null
					?0
					:previous.length;
			if(previous!=null && preVLength>i){
				newTus[i] = (TextureUnitState)previous[i].cloneNodeComponent(true);
			}else{
				newTus[i] = new TextureUnitState(null, null, null);
				newTus[i].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
			}
		}
		return newTus;
	}

	// !SECTION

	// SECTION SHADER CACHE

	private static final Map<String, ShaderDefinition> s_shaderCache = new HashMap<>();

	/**
	 * return a shader program and it's uniforms
	 *
	 * @param programName
	 *            name of the folder to fetch shader from
	 * @param forceCache
	 *            if true, ignores the live shader folder
	 * @return the cached or newly loaded shader definition
	 */
	private static ShaderDefinition getShaders(final String programName, final boolean forceCache){
		// The cache key is the full path, e.g. "/shaders/PovItem" on the class path, or the live
		// folder followed by "PovItem" when the environment variable is set and forceCache is
		// false.
		String path = SHADERS_FOLDER+programName;
		final String test = System.getenv("live_shader_folder");
		if(test!=null && !test.equals("") && !forceCache){
			path = test+programName;// fetch directly from source
			final Path folder = Paths.get(test);
			// The watch service is created only once, on the first live load. It registers modify
			// events for the folder itself and hands updateLiveShaders to
			// RvPanelActionHelper.loopCall with an interval argument of 500.
			if(s_watcher==null){
				try{
					s_watcher = FileSystems.getDefault().newWatchService();
					s_watchKey = folder.register(s_watcher,
							StandardWatchEventKinds.ENTRY_MODIFY);
					RvPanelActionHelper.loopCall(RvManagedAppearance::updateLiveShaders, 500L);
				}catch(final IOException e){
					System.err.println("couldn't watch folder "+folder);
				}
			}
		}
		// Lookup and creation run under one lock, so concurrent first requests for a path produce
		// a single definition.
		synchronized(s_shaderCache){
			final ShaderDefinition ret = s_shaderCache.get(path);
			if(ret==null){
				Rvlog.logger.debug("loading shaders from "+path);
				return createShaders(path, programName);
			}else{
				return ret;
			}
		}
	}

	private static ShaderDefinition createShaders(final String path, final String name){
		final ShaderDefinition ret = new ShaderDefinition(name);
		// The definition enters the cache before its sources are read, so if reading throws, the
		// empty, invalid definition stays cached for later lookups.
		s_shaderCache.put(path, ret);
		readShadersIntoDef(path, ret);
		return ret;
	}

	/**
	 * Maps each modified file back to its cache key by removing ".fs" and ".vs", e.g. "PovItem.fs"
	 * gives "<folder>/PovItem". Each affected definition is collected once, so editing both stages
	 * within one poll triggers a single reload. The reload's setShaders notifies the managers.
	 */
	private static void updateLiveShaders(){
		// Nothing has been registered for watching yet, so there are no events to poll.
		if(s_watchKey==null){
			return;
		}
		final List<ShaderDefinition> defs = new ArrayList<>();
		String parent = System.getenv("live_shader_folder");
		if(!parent.endsWith("/")){
			parent = parent+"/";
		}
		for(final WatchEvent<?> event:s_watchKey.pollEvents()){
			final var ev = (WatchEvent<Path>)event;
			final Path filename = ev.context();
			final String path = parent+filename.toString().replace(".fs", "").replace(".vs", "");
			final ShaderDefinition def = s_shaderCache.get(path);
			if(def!=null && !defs.contains(def)){
				defs.add(def);
			}
		}
		for(final ShaderDefinition def:defs){
			readShadersIntoDef(parent+def.programName, def);
		}
	}

	private static void readShadersIntoDef(final String path, final ShaderDefinition def){
		// A missing or unreadable stage comes back as an empty string and is left out of the
		// program.
		final String vertex = readShader(path+".vs");
		final String fragment = readShader(path+".fs");
		SourceCodeShader vertexShader = null;
		SourceCodeShader fragmentShader = null;
		// Cleared before parsing so the definition reflects only the current sources. setShaders
		// runs last because it reads the parsed lists and notifies observers.
		def.clearUniforms();
		if(!RvUtil.isNullOrEmpty(vertex)){
			vertexShader = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertex);
			readShader(path, def, vertex, true);
		}
		if(!RvUtil.isNullOrEmpty(fragment)){
			fragmentShader = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragment);
			readShader(path, def, fragment, false);
		}
		// Nulls are filtered out, keeping vertex before fragment. If both stages are missing, the
		// array is empty and the definition becomes invalid.
		final Shader[] shaders = Stream.of(vertexShader, fragmentShader)
				.filter(Objects::nonNull)
				.toArray(i -> new Shader[i]);
		def.setShaders(shaders);
	}

	/**
	 * Matches each line against uniformRegex, which is anchored at the start, so only declarations
	 * beginning at column 0 are seen. "uniform vec4 color;" gives specifier uniform, type vec4,
	 * name color. A bracket after the name, as in "uniform float w[4];", falls into the trailing
	 * part of the pattern, so the type read is just float. Each line has its own catch, so one bad
	 * line is logged with its 1-based number and parsing continues.
	 */
	private static void readShader(final String path, final ShaderDefinition def, final String source, final boolean isVertex){
		final String[] lines = RvUtilParsing.linesOf(source);
		int lineNum = 1;
		for(final String line:lines){
			try{
				final var m = uniformRegex.matcher(line);
				if(m.find()){
					final String specifier = m.group(1);
					final String type = m.group(2);
					final String name = m.group(4);
					switch(specifier){
						case "uniform":{
							def.addUniform(name, type);
							break;
						}
						// In the vertex shader an attribute becomes a vertex attribute name. In
						// the fragment shader it is registered as a uniform instead.
						case "attribute":{
							if(isVertex){
								def.addAttributeName(name);
							}else{
								def.addUniform(name, type);
							}
							break;
						}
						// in and out declarations match the pattern but are deliberately ignored.
						case "in":
						case "out":{
							break;
						}
						default:{
							throw new IllegalArgumentException("Unexpected value: "+specifier);
						}
					}
				}
			}catch(final Exception e){
				Rvlog.logger.warn("Couldn't parse line {} in shader at {}", lineNum, path);
				Rvlog.logger.warn(" > line was `{}`", line);
				Rvlog.logger.warn(Rvlog.exceptionToString(e, "> error was "));
			}
			lineNum++;
		}
	}

	// !SECTION

	// SECTION ERROR HANDLING

	/**
	 * handles a shader error reported for a managed appearance
	 *
	 * @param error
	 *            the error
	 */
	public static void onCompileError(final ShaderError error){
		// Routed through the appearance's UserData to its owning manager. Errors from shader
		// appearances no manager spawned are only logged.
		System.err.println(error);
		final ShaderAppearance app = error.getShaderAppearance();
		final RvManagedAppearance mapp = getFor(app);
		if(mapp!=null){
			mapp.processError(error);
		}else{
			Rvlog.logger.error("error in unmanaged shaderappearance");
		}
	}

	private void processError(final ShaderError error){
		error.getShaderProgram();
		Rvlog.logger.error(Integer.valueOf(error.getErrorCode()));
		Rvlog.logger.error(error.getErrorMessage());
		Rvlog.logger.error(error.getDetailMessage());
		final boolean fallback;
		// Only the listed error codes whose detail message contains "error" (in any case) lead to
		// setShaders with an empty name. All other errors are just logged.
		switch(error.getErrorCode()){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:{
				if(error.getDetailMessage().toLowerCase().contains("error")){
					fallback = true;
				}else{
					fallback = false;
				}
				break;
			}
			default:{
				fallback = false;
			}
		}
		if(fallback){
			setShaders("");
		}
	}

	// !SECTION

	// SECTION UTILITIES

	/**
	 * Reads the shader source at the given path, from the class path or the file system
	 *
	 * @param path
	 *            the filename
	 * @return the shader source, or an empty string if it couldn't be read
	 */
	private static String readShader(final String path){
		// Tries a class path resource first, then a plain file path. Returns "" when neither
		// exists or reading fails, which readShadersIntoDef treats as a missing stage.
		// IOUtils.toString(InputStream) decodes with the platform default charset.
		String ret = "";
		InputStream stream = RvManagedAppearance.class.getResourceAsStream(path);
		try{
			if(stream==null){
				final File file = new File(path);
				file.getAbsolutePath();
				if(file.exists()){
					stream = new FileInputStream(file);
				}
			}
			if(stream!=null){
				ret = IOUtils.toString(stream);
				stream.close();
			}
		}catch(final IOException e){
			Rvlog.logger.error("There was an error reading your shader");
		}
		return ret;
	}

	// !SECTION

	// SECTION SHADER DEFINITION UPDATE ROUTINE

	private final Observer m_defObserver = new Observer(){
		@Override
		public void update(final Observable o, final Object arg){
			// The identity check ignores notifications from a definition this manager has since
			// left.
			if(o==m_shaderDefinition){
				updateDefinition();
			}
		}
	};

	// !SECTION

	/**
	 * @return true if there is a shader that controls this state<br>
	 *         false if it's the default state with no shader
	 */
	public boolean isShaded(){
		// Shaded only when a definition exists and holds at least one shader.
		if(m_shaderDefinition==null || !m_shaderDefinition.isValid()){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Appearances spawned and not yet freed. updateDefinition re-initialises exactly these.
	 */
	protected final List<Appearance> m_usedAppearances;
	/**
	 * Last name passed to setShaders, empty included.
	 */
	private String m_shaderName;
	/**
	 * The limit applies to each pool type separately, so the shared deque can hold up to 1000
	 * entries.
	 */
	private static final int MAX_POOL = 500;
	/**
	 * Number of shaded appearances at the head of the deque. FLAT derives its own count from this
	 * value.
	 */
	private static AtomicInteger s_poolShaded = new AtomicInteger(0);
	/**
	 * Shared by all managers; the SHADED and FLAT pool types each use one end.
	 */
	private static final ConcurrentLinkedDeque<Appearance> s_freeShAppearances = new ConcurrentLinkedDeque<>();
	/**
	 * Group 1 is the specifier, group 2 the type with an optional [n] suffix, group 3 that suffix
	 * alone, and group 4 the name. A ';' must follow somewhere after the name.
	 */
	private static final Pattern uniformRegex = Pattern.compile("^(uniform|attribute|in|out)\\s+(\\w+(\\[\\d+\\])?)\\s+(\\w+).*;.*$", Pattern.CASE_INSENSITIVE);

	/**
	 * the definition that this managed appearance uses to maintain <br>
	 * can be null if it was never loaded<br>
	 * general flow is
	 *
	 * <pre>
	 * add uniforms
	 * add vertex attribute names
	 * set shaders
	 * </pre>
	 */
	private ShaderDefinition m_shaderDefinition;

	// SECTION : FILE WATCHING

	/**
	 * relative to class path
	 */
	static final String SHADERS_FOLDER = "/shaders/";

	/**
	 * initialise the shader system
	 */
	public static void init(){
		// Preloads these programs into the cache so later getFor calls find them. The first call
		// also starts the file watcher when the environment variable is set.
		final String[] shaderDefs = new String[]{
				"MipmappedPov",
				"PovItem",
				"AnnotationItem",
				"PointCloudWithClash",
		};
		for(final String name:shaderDefs){
			getShaders(name, false);
		}
	}

	/**
	 * Created at most once by getShaders, and only when the live folder variable is set.
	 */
	private static WatchService s_watcher;

	private static WatchKey s_watchKey;

	/**
	 * Manager for flat appearances. Its empty name means no definition, so isShaded is false. It
	 * accepts any non-shader appearance, and it sets textures on the appearance itself rather than
	 * on texture unit states.
	 */
	private static final class DefaultManagedAppearance
			extends
				RvManagedAppearance {
		public static final RvManagedAppearance Instance = new DefaultManagedAppearance();

		private DefaultManagedAppearance(){
			super("");
		}

		@Override
		protected boolean isMine(final Appearance app){
			// Claims every non-shader appearance regardless of user data, so setTexture on a flat
			// appearance passes the ownership check.
			return !(app instanceof ShaderAppearance);
		}

		@Override
		public Appearance spawn(final Canvas3D context){
			// Same reuse rule as spawnShaded, but drawing from the flat end of the pool and
			// setting only texture capabilities.
			Appearance appearance = poolType.FLAT.pop();
			if(appearance==null || appearance.isLive()){
				appearance = new Appearance();
				appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
				appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
				appearance.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
			}
			appearance.setUserData(new UserData(this, context));
			m_usedAppearances.add(appearance);
			// The Appearance overload does nothing for flat appearances; it is kept for symmetry
			// with the shaded spawn.
			initAppearance(appearance);
			return appearance;
		}

		@Override
		protected RvManagedAppearance setTexture(final Appearance app, final int index, final TextureResource texture){
			// A non-zero index or a foreign appearance only causes a warning; the texture is still
			// applied as the appearance's single texture.
			if(index!=0){
				Rvlog.logger.warn("the default managed appearance doesn't handle texture indices other than 0");
			}
			if(!isMine(app)){
				Rvlog.logger.warn("the default managed can handle most textures, but this one isn't managed by it. maybe you have a bug");
			}
			app.setTexture(extractTexture(app, texture));
			return this;
		}

		@Override
		protected RvManagedAppearance setTexture(final Appearance app, final int index, final RvTexture t){
			// Same lenient handling as the TextureResource variant: warnings only, and the texture
			// is set directly on the appearance.
			if(index!=0){
				Rvlog.logger.warn("the default managed appearance doesn't handle texture indices other than 0");
			}
			if(!isMine(app)){
				Rvlog.logger.warn("the default managed can handle most textures, but this one isn't managed by it. maybe you have a bug");
			}
			app.setTexture(extractTexture(app, t));
			return this;
		}
	}

	/**
	 * the float value for false
	 */
	public static final Float FalseF = Float.valueOf(0);

	/**
	 * the float value for true
	 */
	public static final Float TrueF = Float.valueOf(1);

	/**
	 * converts a boolean to a float
	 */
	public static Float boolToFloat(final boolean value){
		// Returns the two shared constants, so repeated values compare equal and setIfDifferent or
		// setUniformValue skip the rewrite, e.g. true twice yields 1 and then no write.
		return value
				?TrueF
				:FalseF;
	}
}
