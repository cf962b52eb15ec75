package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of classes, a provider and a name.
 */
public class ClassListConfig {

    protected List<Class<? extends Tagged>> classes;
	protected LocalizedMessage provider;
	protected String name;

    public ClassListConfig(List<Class<? extends Tagged>> classes, LocalizedMessage provider, String name) {
        configure(classes, provider, name);
	}

	public ClassListConfig(Class<? extends Tagged> classInstance, LocalizedMessage provider, String name) {
        List<Class<? extends Tagged>> cl = new ArrayList<>();
        cl.add(classInstance);
        configure(cl, provider, name);
    }

    public ClassListConfig(List<Class<? extends Tagged>> classes, LocalizedMessage provider){
	    configure(classes, provider, null);
    }

    /**
     * Sets the classes, provider and name.
     * @param classes the classes of the list
     * @param provider the provider
     * @param name the name of the list
     */
    public void configure(List<Class<? extends Tagged>> classes, LocalizedMessage provider, String name){
		this.classes = classes;
		this.provider = provider;
        this.name = name;
	}

	public List<Class<? extends Tagged>> getClasses() {
		return classes;
	}

	public void setClasses(List<Class<? extends Tagged>> classes) {
		this.classes = classes;
	}

	public LocalizedMessage getProvider() {
		return provider;
	}

	public void setProvider(LocalizedMessage provider) {
		this.provider = provider;
	}
}
