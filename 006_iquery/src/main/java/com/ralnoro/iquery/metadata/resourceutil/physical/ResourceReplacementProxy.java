package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A stand-in object for a replacement resource while the references of a model are replaced in
 * two passes: the first pass puts the proxy where the replaced resource was, the second puts the
 * replacement itself where the proxy is. The proxy is an object of its own (equal only to
 * itself), so a reference changed in the first pass is not changed again by another replacement
 * of the same pass; it implements the public interfaces of the replacement and passes every
 * other call on to it.
 */
public final class ResourceReplacementProxy implements InvocationHandler {

	private final Object _target;

	private ResourceReplacementProxy(Object target) {
		_target = target;
	}

	/**
	 * @param target the replacement resource
	 * @return a new proxy of target
	 */
	public static Object createProxy(Object target) {
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			addPublicInterfaces(c.getInterfaces(), interfaces);
		}
		return Proxy.newProxyInstance(target.getClass().getClassLoader(),
				interfaces.toArray(new Class<?>[interfaces.size()]), new ResourceReplacementProxy(target));
	}

	private static void addPublicInterfaces(Class<?>[] candidates, Set<Class<?>> into) {
		for (Class<?> c : candidates) {
			if (Modifier.isPublic(c.getModifiers()) && into.add(c)) {
				addPublicInterfaces(c.getInterfaces(), into);
			}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("equals") && args != null && args.length == 1 //$NON-NLS-1$
				&& method.getParameterTypes()[0] == Object.class) {
			return proxy == args[0];
		}
		if (method.getName().equals("hashCode") && (args == null || args.length == 0)) { //$NON-NLS-1$
			return System.identityHashCode(proxy);
		}
		try {
			return method.invoke(_target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
