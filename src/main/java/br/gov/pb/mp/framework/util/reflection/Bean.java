package br.gov.pb.mp.framework.util.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acesso às propriedades de um bean pelos seus métodos getX e setX públicos.
 */
public class Bean {

	private static final String PREFIXO_GET = "get";
	private static final String PREFIXO_SET = "set";

	public static Object getProperty(Object bean, String name) throws ReflectionException {
		String nomeGetter = getMethodGetterName(name);
		Method method = getMethodByName(bean.getClass(), nomeGetter);
		if (method == null) {
			throw new ReflectionException(new NoSuchMethodException(bean.getClass().getName() + "." + nomeGetter));
		}
		return invocar(method, bean);
	}

	/**
	 * Mapeia o nome de cada propriedade com getter público ao seu valor, exceto as dos getters
	 * anotados com uma das anotações passadas. A propriedade "class" é incluída.
	 */
	public static Map<String, Object> getPropertiesMap(Object bean, Class[] annotations) throws ReflectionException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Method method : bean.getClass().getMethods()) {
			String nome = method.getName();
			if (!nome.startsWith(PREFIXO_GET) || nome.length() == PREFIXO_GET.length()
					|| method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			if (!isAnotado(method, annotations)) {
				nome = nome.substring(PREFIXO_GET.length());
				map.put(nome.substring(0, 1).toLowerCase() + nome.substring(1), invocar(method, bean));
			}
		}
		return map;
	}

	private static Object invocar(Method method, Object bean) throws ReflectionException {
		try {
			return method.invoke(bean);
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	private static boolean isAnotado(Method method, Class[] annotations) {
		for (Class annotation : annotations) {
			if (method.isAnnotationPresent(annotation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Atribui o valor pelo setter de um parâmetro que aceita o tipo informado.
	 */
	public static void setProperty(Object bean, String name, Object value, Class type) throws ReflectionException {
		String nomeSetter = PREFIXO_SET + capitalizar(name);
		try {
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(nomeSetter) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isAssignableFrom(type)) {
					method.invoke(bean, value);
					return;
				}
			}
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
		throw new ReflectionException(new NoSuchMethodException(bean.getClass().getName() + "." + nomeSetter));
	}

	/**
	 * Retorna null quando a classe não tem método público com o nome.
	 */
	public static Method getMethodByName(Class clazz, String name) {
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	public static String getMethodGetterName(String propertyName) {
		return PREFIXO_GET + capitalizar(propertyName);
	}

	private static String capitalizar(String nome) {
		return nome.substring(0, 1).toUpperCase() + nome.substring(1);
	}

	/**
	 * Tipos de valor: primitivos e seus wrappers, String, Number, Date e enums.
	 */
	public static boolean isPrimitivo(Class clazz) {
		return clazz.isPrimitive() || Boolean.class.equals(clazz) || Character.class.equals(clazz)
				|| String.class.equals(clazz) || Number.class.isAssignableFrom(clazz)
				|| Date.class.isAssignableFrom(clazz) || Enum.class.isAssignableFrom(clazz);
	}

	/**
	 * Verdadeiro quando todas as propriedades, exceto "class", são nulas.
	 */
	public static boolean hasOnlyNullProperties(Object bean) throws ReflectionException {
		Map<String, Object> map = getPropertiesMap(bean, new Class[0]);
		map.remove("class");
		for (Object valor : map.values()) {
			if (valor != null) {
				return false;
			}
		}
		return true;
	}
}
