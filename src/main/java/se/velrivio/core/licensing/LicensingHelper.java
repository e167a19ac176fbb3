/*
 * Loads a module class by name and builds an instance of it, filling its constructor parameters
 * from the dependency provider. instantiateModule resolves the class and passes it to
 * createInstance. createInstance looks for a public constructor marked @Inject. If there is none,
 * or that constructor takes no parameters, the no-argument constructor is used instead. Reflection
 * failures and missing dependencies are written as ERROR entries rather than thrown.
 */
package se.velrivio.core.licensing;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;

import se.velrivio.core.DependencyProviderBase;
import se.velrivio.core.VelriVioBase;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogDifferential;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

public class LicensingHelper {
	private final String logId = "PF_LIC";
	private final LogBase log;
	private final File tempLog;
	private final DependencyProviderBase dependencyProvider;

	public LicensingHelper(LogBase log, DependencyProviderBase dependencyProvider, File tempLog) {
		this.log = log;
		this.tempLog = tempLog;
		this.dependencyProvider = dependencyProvider;
	}

	protected String getLogId() {
		return logId;
	}

	/**
	 * Returns null when the class cannot be found or its checked reflection calls fail, so callers
	 * must check for null.
	 */
	public VelriVioBase instantiateModule(String licensedModuleName) {
		VelriVioBase instanceToStart = null;
		try {
			Class<?> objectToLoad = Class.forName(licensedModuleName);
			try {
				instanceToStart = createInstance(objectToLoad);
			} catch (InstantiationException e) {
				writeLog("Could not instantiate " + objectToLoad.getName(), e);
			} catch (IllegalAccessException e) {
				writeLog("Could not access method in " + objectToLoad.getName(), e);
			} catch (InvocationTargetException e) {
				writeLog("Could not invoke module class", e);
			}
		} catch (ClassNotFoundException e) {
			writeLog("Could not find class " + licensedModuleName, e);
		}
		return instanceToStart;
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor and otherwise throws
	 * InstantiationException or IllegalAccessException, which instantiateModule logs.
	 */
	VelriVioBase createInstance(Class<?> objectToLoad) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		VelriVioBase instanceToStart;
		Constructor<?>[] constructors = objectToLoad.getConstructors();
		Constructor constructor = findInjectConstructor(constructors, Inject.class);
		if (constructor == null) {
			instanceToStart = (VelriVioBase) objectToLoad.newInstance();
		} else {
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			Type[] genericParameterType = constructor.getGenericParameterTypes();
			if (parameterTypes.length == 0) {
				instanceToStart = (VelriVioBase) objectToLoad.newInstance();
			} else {
				Object[] paramObjects = resolveDependencies(objectToLoad, parameterTypes, genericParameterType);
				instanceToStart = (VelriVioBase) constructor.newInstance(paramObjects);
			}
		}
		return instanceToStart;
	}

	/**
	 * Returns the first public constructor that carries the annotation, or null if none does.
	 * getConstructors gives no fixed order, so with several annotated constructors the one chosen
	 * is not fixed.
	 */
	Constructor<?> findInjectConstructor(Constructor<?>[] constructors, Class<? extends Annotation> annotation) {
		for (Constructor<?> constructor : constructors) {
			if (constructor.isAnnotationPresent(annotation)) {
				return constructor;
			}
		}
		return null;
	}

	/**
	 * Builds one argument per parameter, by position. For a constructor (Foo a, List<Bar> b) the
	 * result is {get(Foo.class), getAll(Bar.class)}.
	 */
	private Object[] resolveDependencies(Class<?> objectToLoad, Class<?>[] parameterTypes, Type[] genericParameterType) {
		Object[] result = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			if (List.class.isAssignableFrom(parameterTypes[i])) {
				Class<?> elementType = getListElementType(genericParameterType, i);
				result[i] = dependencyProvider.getAll(elementType);
			} else {
				result[i] = dependencyProvider.get(parameterTypes[i]);
			}
			// A missing dependency is only logged: the null slot stays and construction still goes
			// ahead with it.
			if (result[i] == null) {
				String msg = String.format("Could not find the %s dependency to inject into the %s constructor. Make sure that the VelriVio modules are " +
						"licensed and that they are licensed in the correct order.", parameterTypes[i].getName(), objectToLoad.getName());
				writeLog("Error injecting constructor dependencies.", new IllegalStateException(msg));
			}
		}
		return result;
	}

	/**
	 * Returns the first type argument of the parameter at pos, for example Bar for List<Bar>. A
	 * raw List is not a ParameterizedType, so it yields null. A wildcard such as List<? extends
	 * Bar> fails the Class cast, which is caught, logged, and also yields null.
	 */
	Class getListElementType(Type[] genericParameterType, int pos) {
		try {
			Type type = genericParameterType[pos];
			if (type instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) type;
				Type[] actualTypeArguments = pType.getActualTypeArguments();
				Type actualType = actualTypeArguments[0];
				return (Class) actualType;
			}
		} catch (Exception e) {
			writeLog("Error getting generic parameter type for list parameter in VelriVio module constructor. An empty list will be injected instead of a " +
					"dependency list.", e);
		}
		return null;
	}

	protected String getName() {
		return this.getClass().getSimpleName();
	}

	/*
		Writes an error entry built from the exception. The temporary differential log is used when it is set,
		otherwise the log instance.
	 */
	protected void writeLog(String tag, Exception e) {
		LogItem logItem = new LogItem(getName(), LogLevel.ERROR, getLogId(), e.getClass().getSimpleName(), tag, e);
		// When both tempLog and log are null, the entry is dropped without notice.
		if (tempLog != null) {
			LogDifferential.writeLog(tempLog, logItem);
		} else if (log != null) {
			log.write(logItem);
		}
	}

	/*
		Writes the given entry to the temporary differential log when it is set, otherwise to the log instance.
	 */
	protected void writeLog(LogItem logItem) {
		if (tempLog != null) {
			LogDifferential.writeLog(tempLog, logItem);
		} else if (log != null) {
			log.write(logItem);
		}
	}

}
