package unnamed;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GLSLShaderProgram;
import org.jogamp.java3d.Shader;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttribute;
import org.jogamp.java3d.ShaderAttributeSet;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.SourceCodeShader;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Tuple4d;

/**
 * A GLSL shader program of the program's resources (name.vert and name.frag on the class path) and the
 * uniform variables its appearances set. Java 3D takes Integer, Float, tuple and matrix values: other
 * values are converted (Boolean to 0 or 1, Double to Float, double tuples to float ones).
 */
public class ShaderRegistry {

	/** The colour filter value that leaves colours as they are. */
	public static final Integer DEFAULT_FILTER = Integer.valueOf(0);

	private static final Map<String, ShaderRegistry> REGISTRY = new ConcurrentHashMap<>();

	private final String name;
	private final GLSLShaderProgram program;
	private final Set<String> uniformNames = new LinkedHashSet<>();

	private ShaderRegistry(String name, GLSLShaderProgram program) {
		this.name = name;
		this.program = program;
	}

	/** The shader program of the given resource name, loaded once. */
	public static ShaderRegistry getOrCreate(String name) {
		return REGISTRY.computeIfAbsent(name, ShaderRegistry::load);
	}

	/** Loads the vertex and fragment sources of the name; without them the appearances use no shader. */
	public static ShaderRegistry load(String name) {
		String vertex = read(name + ".vert");
		String fragment = read(name + ".frag");
		GLSLShaderProgram program = null;
		if (vertex != null && fragment != null) {
			program = new GLSLShaderProgram();
			program.setCapability(GLSLShaderProgram.ALLOW_NAMES_READ);
			program.setShaders(new Shader[] {
					new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertex),
					new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragment) });
		} else {
			Log.logger.warn(name);
		}
		return new ShaderRegistry(name, program);
	}

	private static String read(String resource) {
		try (InputStream in = ShaderRegistry.class.getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public String getName() {
		return this.name;
	}

	/** A new appearance drawn by the program, whose uniforms can be set while it is live. */
	public ShaderAppearance createAppearance(Canvas3D canvas) {
		ShaderAppearance app = new ShaderAppearance();
		app.setCapability(ShaderAppearance.ALLOW_SHADER_ATTRIBUTE_SET_READ);
		app.setCapability(ShaderAppearance.ALLOW_SHADER_ATTRIBUTE_SET_WRITE);
		ShaderAttributeSet set = new ShaderAttributeSet();
		set.setCapability(ShaderAttributeSet.ALLOW_ATTRIBUTES_READ);
		set.setCapability(ShaderAttributeSet.ALLOW_ATTRIBUTES_WRITE);
		app.setShaderAttributeSet(set);
		if (this.program != null) {
			app.setShaderProgram(this.program);
		}
		return app;
	}

	/** Declares a uniform of the given type on the appearance, starting from the type's zero. */
	public Uniform declare(ShaderAppearance app, String uniform, Class<?> type) {
		ShaderAttributeValue attr = attribute(app, uniform, zero(type));
		return new Uniform(uniform, type, attr);
	}

	public Uniform createUniform(ShaderAppearance app, String uniform, Class<?> type) {
		return declare(app, uniform, type);
	}

	/** Sets the value of a uniform of the appearance, declaring it when new. */
	public void setUniform(ShaderAppearance app, String uniform, Object value) {
		Object v = convert(value);
		ShaderAttribute a = app.getShaderAttributeSet().get(uniform);
		if (a instanceof ShaderAttributeValue attr) {
			attr.setValue(v);
		} else {
			attribute(app, uniform, v);
		}
	}

	/** Removes every uniform of the appearance. */
	public void clear(ShaderAppearance app) {
		app.getShaderAttributeSet().clear();
	}

	private ShaderAttributeValue attribute(ShaderAppearance app, String uniform, Object value) {
		ShaderAttributeValue attr = new ShaderAttributeValue(uniform, value);
		attr.setCapability(ShaderAttributeValue.ALLOW_VALUE_READ);
		attr.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
		app.getShaderAttributeSet().put(attr);
		if (this.uniformNames.add(uniform) && this.program != null && !this.program.isLive()) {
			this.program.setShaderAttrNames(this.uniformNames.toArray(new String[0]));
		}
		return attr;
	}

	private static Object zero(Class<?> type) {
		if (type == Integer.class || type == Boolean.class) {
			return Integer.valueOf(0);
		}
		if (type != null && Color.class.isAssignableFrom(type)) {
			return new Color4f();
		}
		if (type != null && Tuple4d.class.isAssignableFrom(type)) {
			return new Point4f();
		}
		if (type == Point2i.class || type == tuples.Points.Point2i.class) {
			return new Point2i();
		}
		if (type == Matrix4f.class) {
			return new Matrix4f();
		}
		return Float.valueOf(0f);
	}

	private static Object convert(Object value) {
		if (value instanceof Boolean b) {
			return Integer.valueOf(b ? 1 : 0);
		}
		if (value instanceof Double d) {
			return Float.valueOf(d.floatValue());
		}
		if (value instanceof Tuple4d t) {
			return new Point4f((float) t.x, (float) t.y, (float) t.z, (float) t.w);
		}
		if (value instanceof Color c) {
			return new Color4f(c.getRGBComponents(null));
		}
		return value;
	}

	/** The colours of a colour map (at most four) as the rows of a matrix, the map's shader value. */
	public static Matrix4f encode(List<Color> colors) {
		Matrix4f m = new Matrix4f();
		List<Color> list = colors != null ? colors : new ArrayList<>();
		for (int i = 0; i < 4 && i < list.size(); i++) {
			float[] c = list.get(i).getRGBComponents(null);
			m.setRow(i, c);
		}
		return m;
	}

	/** Sets the value of a uniform of the appearance; unless forced, only when it differs from the one held. */
	public void setUniform(ShaderAppearance app, String uniform, Object value, boolean force) {
		ShaderAttribute a = app.getShaderAttributeSet().get(uniform);
		if (force || !(a instanceof ShaderAttributeValue attr) || !java.util.Objects.equals(convert(value), attr.getValue())) {
			setUniform(app, uniform, value);
		}
	}

	/** Binds the texture to the texture unit at index of the appearance, adding units up to it. */
	public void setTexture(ShaderAppearance app, int index, org.jogamp.java3d.Texture texture) {
		int count = app.getTextureUnitCount();
		if (count <= index || app.getTextureUnitState(index) == null) {
			org.jogamp.java3d.TextureUnitState[] units = new org.jogamp.java3d.TextureUnitState[Math.max(count, index + 1)];
			for (int i = 0; i < units.length; i++) {
				units[i] = i < count ? app.getTextureUnitState(i) : null;
				if (units[i] == null) {
					units[i] = new org.jogamp.java3d.TextureUnitState();
					units[i].setCapability(org.jogamp.java3d.TextureUnitState.ALLOW_STATE_WRITE);
				}
			}
			app.setTextureUnitState(units);
		}
		app.getTextureUnitState(index).setTexture(texture);
	}

	public void setTexture(ShaderAppearance app, int index, resource.TextureResource texture) {
		setTexture(app, index, texture == null ? null : texture.getIfReady());
	}

	public void setTexture(ShaderAppearance app, int index, TextureCache texture) {
		setTexture(app, index, texture == null ? null : texture.getTexture());
	}
}
