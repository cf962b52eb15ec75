/*
 * Base for resources whose data is a String; create picks the subclass from the descriptor, and
 * streamToString turns a stream supplier's content into text.
 */
package resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;

import util.logging.Rvlog;

public abstract class StringResource extends Resource<String>
{
	protected StringResource(ResourceManager manager) {super(String.class, manager);}

	static StringResource create(ResourceManagerSystem manager, @NotNull StringDescriptor desc)
	{
		Objects.requireNonNull(desc, "Null string descriptor.");
		// A concrete descriptor already holds the string, so the resource is given an owner made
		// by IOwner.garbageLinked(desc); any other descriptor gets a resource read from a backing
		// stream.
		if (desc.isConcrete()) 
		{
			StringResource res = new ConcreteStringResource(desc, manager);
			res.addOwner(IOwner.garbageLinked(desc));
			return res;
		}
		else
		{
			return new StringResourceExternal(desc, manager);
		}
	}
	/**
	 * Lines are rejoined with the log4j line separator, so original line endings are replaced and
	 * a trailing newline is lost; an IOException is logged and gives null.
	 */
	String streamToString(IStreamSupplier supplier) {try (BufferedReader reader = new BufferedReader(new InputStreamReader(supplier.get()))) 
	{return reader.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));}
	catch (IOException e) { Rvlog.logger.error( Rvlog.toString(e)); return null;}}
	
	public abstract int getLength();

	@Override public abstract StringDescriptor getDescriptor();
}
