package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

/**
 * JMX bridge: an {@link IMonitoredComponent} seen as a {@link DynamicMBean}.
 * <ul>
 * <li>Attributes are the component's {@link IProperty} list, read-only, each read through the public
 * getter that the property's name gives (<code>streamId</code> by <code>getStreamId()</code>,
 * <code>isDisposed</code> by <code>getIsDisposed()</code>).</li>
 * <li>Operations are the component's {@link IOperationInfo} list, each invoked as the public method of
 * that name and parameter types.</li>
 * <li>Attribute values and operation results are handed out as Strings (<code>String.valueOf</code>,
 * arrays as <code>Arrays.toString</code>), so that any JMX client shows them; a void operation returns
 * null.</li>
 * </ul>
 * Naming: {@link #register(MBeanServer, String, IMonitoredComponent)} registers a component as
 * <code>com.syvirel.streaming:name=&lt;name&gt;</code>. Its monitored children are registered below
 * it by adding one key per level to its name: <code>child</code>, then <code>child2</code>,
 * <code>child3</code>... (for example <code>name=LongPollingService,child=LISTENER-1</code>, or
 * <code>name=Register,child=StreamNode-1,child2=STREAM-3</code>). A value with a character that
 * ObjectName reserves is quoted with {@link ObjectName#quote(String)}.
 * <p>
 * Children come and go: whenever an MBean's info or attributes are read, the children of its whole
 * subtree are read again, the new ones registered and the gone (or replaced) ones unregistered.
 * Unregistering an MBean unregisters its children too, so unregistering the root removes the tree.
 */
public class MonitoredComponentMBean implements DynamicMBean, MBeanRegistration {

	/** The domain of the ObjectNames given by {@link #register(MBeanServer, String, IMonitoredComponent)} */
	public static final String DOMAIN = "com.syvirel.streaming";

	private static final Logger logger = Logger.getLogger(MonitoredComponentMBean.class.getName());

	/** The characters that an unquoted ObjectName value may not hold */
	protected static final Pattern RESERVED = Pattern.compile("[,=:\"*?\\n]");

	protected final IMonitoredComponent component;

	/** The MBeans of the children registered below this one, by child name. Guarded by this. */
	protected final Map<String, MonitoredComponentMBean> children = new HashMap<>();

	/** The server this MBean is registered with, null while it is not registered. Guarded by this. */
	protected MBeanServer server;

	/** The name this MBean was registered with */
	protected ObjectName name;

	public MonitoredComponentMBean(IMonitoredComponent component) {
		this.component = component;
	}

	/**
	 * Registers a component, and its current monitored children, as
	 * <code>com.syvirel.streaming:name=&lt;name&gt;</code>.
	 *
	 * @return the ObjectName of the component, to unregister it (and its children) with
	 * @throws JMException when the name is malformed or already taken
	 */
	public static ObjectName register(MBeanServer server, String name, IMonitoredComponent component)
			throws JMException {
		final ObjectName objectName = new ObjectName(DOMAIN + ":name=" + quote(name));
		server.registerMBean(new MonitoredComponentMBean(component), objectName);
		return objectName;
	}

	/**
	 * @return the value as is, or quoted when it is empty or holds a character that ObjectName reserves
	 */
	protected static String quote(String value) {
		return value.isEmpty() || RESERVED.matcher(value).find() ? ObjectName.quote(value) : value;
	}

	//---------------------------------------------------------------------------------------------------
	// DynamicMBean
	//---------------------------------------------------------------------------------------------------

	@Override
	public MBeanInfo getMBeanInfo() {
		syncChildren();
		final List<MBeanAttributeInfo> attributes = new ArrayList<>();
		for (IProperty property : component.getAvailableAttributes()) {
			attributes.add(new MBeanAttributeInfo(property.getName(), String.class.getName(),
					property.getDescription(), true, false, false));
		}
		final List<MBeanOperationInfo> operations = new ArrayList<>();
		for (IOperationInfo operation : operations()) {
			final Class<?>[] types = operation.getParameterTypes();
			final MBeanParameterInfo[] parameters = new MBeanParameterInfo[types.length];
			for (int i = 0; i < types.length; i++) {
				parameters[i] = new MBeanParameterInfo(operation.getParameterNames()[i], types[i].getName(), null);
			}
			final String returnType = void.class.equals(operation.getReturnType()) ? "void" : String.class.getName();
			operations.add(new MBeanOperationInfo(operation.getName(), operation.getDescription(), parameters,
					returnType, MBeanOperationInfo.UNKNOWN));
		}
		return new MBeanInfo(component.getClass().getName(), "Monitored component " + component.getClass().getSimpleName(),
				attributes.toArray(new MBeanAttributeInfo[0]), null, operations.toArray(new MBeanOperationInfo[0]), null);
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		syncChildren();
		return read(attribute);
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		syncChildren();
		final AttributeList list = new AttributeList();
		for (String attribute : attributes) {
			try {
				list.add(new Attribute(attribute, read(attribute)));
			} catch (JMException e) {
				// As JMX asks, an attribute that can't be read is left out of the list
			}
		}
		return list;
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException("Attribute " + attribute.getName() + " is read-only");
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		// Every attribute is read-only: none is set
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		for (IOperationInfo operation : operations()) {
			if (operation.getName().equals(actionName)) {
				return call(actionName, operation.getParameterTypes(), params);
			}
		}
		throw new ReflectionException(new NoSuchMethodException(actionName), "Unknown operation " + actionName);
	}

	/**
	 * Reads an attribute of the component through its getter.
	 */
	protected Object read(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		for (IProperty property : component.getAvailableAttributes()) {
			if (property.getName().equals(attribute)) {
				return call("get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1), new Class<?>[0], null);
			}
		}
		throw new AttributeNotFoundException("Unknown attribute " + attribute);
	}

	/**
	 * Calls a public method of the component.
	 *
	 * @return the result in String form, null for null or void
	 */
	protected Object call(String methodName, Class<?>[] types, Object[] args) throws MBeanException, ReflectionException {
		final Object result;
		try {
			final Method method = component.getClass().getMethod(methodName, types);
			// A public method of a non-public class (e.g. an inner listener) is not accessible as is
			method.trySetAccessible();
			result = method.invoke(component, args);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof Error) {
				throw new RuntimeErrorException((Error) cause, methodName + " failed");
			}
			throw new MBeanException(cause instanceof Exception ? (Exception) cause : e, methodName + " failed");
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new ReflectionException(e, "Cannot call " + methodName);
		}
		if (result == null) {
			return null;
		}
		if (result.getClass().isArray()) {
			// deepToString of a one-element array handles every array type: strip its outer brackets
			final String s = Arrays.deepToString(new Object[] {result});
			return s.substring(1, s.length() - 1);
		}
		return String.valueOf(result);
	}

	/**
	 * @return the operations of the component, empty when it has none
	 */
	protected List<IOperationInfo> operations() {
		final List<IOperationInfo> operations = component.getAvailableOperations();
		return operations == null ? new ArrayList<IOperationInfo>() : operations;
	}

	//---------------------------------------------------------------------------------------------------
	// Children
	//---------------------------------------------------------------------------------------------------

	/**
	 * Registers the MBeans of the component's new children and unregisters those of its gone (or
	 * replaced) children, then does the same below the children kept. Does nothing while this MBean
	 * is not registered.
	 */
	protected synchronized void syncChildren() {
		if (server == null) {
			return;
		}
		final Map<String, IMonitoredComponent> current = new HashMap<>();
		// A component may hand out its live map, guarded by its own monitor (AStreamNode does)
		synchronized (component) {
			final Map<String, ? extends IMonitoredComponent> read = component.getMonitoredChildren();
			if (read != null) {
				current.putAll(read);
			}
		}
		for (Iterator<Map.Entry<String, MonitoredComponentMBean>> it = children.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, MonitoredComponentMBean> entry = it.next();
			final MonitoredComponentMBean child = entry.getValue();
			// Gone, replaced by another instance, or unregistered by someone else
			if (current.get(entry.getKey()) != child.component || !server.isRegistered(child.name)) {
				unregister(child.name);
				it.remove();
			} else {
				child.syncChildren();
			}
		}
		for (Map.Entry<String, IMonitoredComponent> entry : current.entrySet()) {
			if (!children.containsKey(entry.getKey())) {
				try {
					final MonitoredComponentMBean child = new MonitoredComponentMBean(entry.getValue());
					server.registerMBean(child, childName(entry.getKey()));
					children.put(entry.getKey(), child);
				} catch (JMException e) {
					// Tried again at the next read of this MBean
					logger.log(Level.WARNING, "Cannot register the monitored child " + entry.getKey() + " of " + name, e);
				}
			}
		}
	}

	/**
	 * @return the ObjectName of a child: this MBean's name with one key more, the first free of
	 *         <code>child</code>, <code>child2</code>, <code>child3</code>...
	 */
	protected ObjectName childName(String childName) throws JMException {
		String key = "child";
		for (int i = 2; name.getKeyProperty(key) != null; i++) {
			key = "child" + i;
		}
		return new ObjectName(name.getDomain() + ':' + name.getKeyPropertyListString() + ',' + key + '=' + quote(childName));
	}

	/**
	 * Unregisters an MBean, when it is still registered.
	 */
	protected void unregister(ObjectName objectName) {
		try {
			if (server.isRegistered(objectName)) {
				server.unregisterMBean(objectName);
			}
		} catch (JMException e) {
			logger.log(Level.WARNING, "Cannot unregister " + objectName, e);
		}
	}

	//---------------------------------------------------------------------------------------------------
	// MBeanRegistration
	//---------------------------------------------------------------------------------------------------

	@Override
	public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) {
		this.server = server;
		this.name = name;
		return name;
	}

	@Override
	public void postRegister(Boolean registrationDone) {
		if (Boolean.TRUE.equals(registrationDone)) {
			syncChildren();
		} else {
			synchronized (this) {
				server = null;
			}
		}
	}

	@Override
	public void preDeregister() {
	}

	@Override
	public synchronized void postDeregister() {
		if (server != null) {
			for (MonitoredComponentMBean child : children.values()) {
				unregister(child.name);
			}
		}
		children.clear();
		// The name is kept: the parent still finds this MBean's name to tell it is gone
		server = null;
	}

}
