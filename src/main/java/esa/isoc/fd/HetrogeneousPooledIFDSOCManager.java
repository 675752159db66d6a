/*
 * Builds pooled flight dynamics wrappers whose launch command may differ per slot, read from
 * numbered properties; an empty list or a null entry falls back to the no-argument IFDSOCImpl
 * constructor.
 */
package esa.isoc.fd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class HetrogeneousPooledIFDSOCManager extends PooledIFDSOCManager {
	
	private List<String> commands = new ArrayList<String>();

	@Override
	protected IFDSOC createBinary(int index) {
		String commandString=commandAt(index);
		if (commandString==null) {
			return new IFDSOCImpl();
		} else {
			return new IFDSOCImpl(commandString);
		}
	}
	
	/**
	 * Cycles through the list by index modulo size: with three commands, index 4 gets entry 1.
	 */
	String commandAt(int index) {
		if (commands.size()>0) {
			return commands.get(index % commands.size());
		} else {
			return null;
		}
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	public void setCommandsByProperties(Properties props){
		setCommands(getPropertyValues(IFDSOCImpl.PROPERTY_FD_COMMAND, props));
	}
	
	/**
	 * Puts the value of each non-blank "key.N" property at position N and pads any gaps with null,
	 * so fd.command.0 and fd.command.2 give [v0, null, v2].
	 */
	public static List<String> getPropertyValues(String key, Properties props){
		List<String> result=new ArrayList<String>();
		for (String name:props.stringPropertyNames()) {
			if (name.startsWith(key+".")) {
				String rest=name.substring(key.length()+1);
				if (rest.matches("\\d+")) {
					int index=Integer.parseInt(rest);
					String value=props.getProperty(name);
					if (value!=null && !value.trim().isEmpty()) {
						while (result.size()<=index) {
							result.add(null);
						}
						result.set(index,value);
					}
				}
			}
		}
		return result;
	}

}
