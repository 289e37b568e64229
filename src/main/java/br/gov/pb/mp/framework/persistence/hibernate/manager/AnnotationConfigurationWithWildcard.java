/*
 * Extends Hibernate's AnnotationConfiguration so that a mapping element whose class attribute ends
 * in ".*" registers every @Entity class directly inside that package. parseMappingElement strips
 * the wildcard and asks getNomesClasses for the class names found under the package path in each
 * classpath resource, reading either jar entries or a directory listing. Each name is loaded with
 * the context class loader, and only classes carrying @Entity are added. Any other mapping element
 * goes to the parent unchanged.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.persistence.Entity;

import org.dom4j.Element;
import org.hibernate.MappingException;
import org.hibernate.cfg.AnnotationConfiguration;

/**
 * AnnotationConfiguration que aceita &lt;mapping class="pacote.*"/&gt;: mapeia toda classe
 * anotada com {@link Entity} desse pacote encontrada no classpath, em pastas ou em jars.
 */
public class AnnotationConfigurationWithWildcard extends AnnotationConfiguration {

	private static final long serialVersionUID = 1L;
	private static final String CURINGA = ".*";
	private static final String SUFIXO_CLASSE = ".class";

	@Override
	protected void parseMappingElement(Element subelement, String name) {
		String classe = subelement.attributeValue("class");
		// A missing class attribute, as with resource or file mappings, or a plain class name
		// keeps the default handling.
		if (classe == null || !classe.endsWith(CURINGA)) {
			super.parseMappingElement(subelement, name);
			return;
		}
		// Example: "exemplo.*" yields the package "exemplo" and the resource path "exemplo".
		String pacote = classe.substring(0, classe.length() - CURINGA.length());
		try {
			for (String nomeClasse : getNomesClasses(pacote)) {
				// Classes are loaded through the same context class loader that located the
				// resources. Any failure here, such as ClassNotFoundException or an I/O error,
				// becomes a MappingException naming the package.
				Class clazz = Class.forName(nomeClasse, true, Thread.currentThread().getContextClassLoader());
				if (clazz.isAnnotationPresent(Entity.class)) {
					addAnnotatedClass(clazz);
				}
			}
		} catch (Exception e) {
			throw new MappingException("Erro ao mapear as classes do pacote " + pacote, e);
		}
	}

	private List<String> getNomesClasses(String pacote) throws IOException {
		List<String> nomes = new ArrayList<String>();
		String caminho = pacote.replace('.', '/');
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(caminho);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				Enumeration<JarEntry> entradas = ((JarURLConnection) url.openConnection()).getJarFile().entries();
				while (entradas.hasMoreElements()) {
					String entrada = entradas.nextElement().getName();
					// Only direct children count. For the path "a/b", the entry "a/b/C.class"
					// passes, but "a/b/c/D.class" fails because another slash follows the prefix.
					if (entrada.startsWith(caminho + "/") && entrada.endsWith(SUFIXO_CLASSE)
							&& entrada.indexOf('/', caminho.length() + 1) == -1) {
						nomes.add(entrada.substring(0, entrada.length() - SUFIXO_CLASSE.length()).replace('/', '.'));
					}
				}
			} else {
				// Directory URLs are percent-decoded so paths containing spaces resolve.
				// Subdirectories are not descended, since only file names ending in .class are
				// taken.
				for (File arquivo : new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles()) {
					if (arquivo.getName().endsWith(SUFIXO_CLASSE)) {
						String nome = arquivo.getName();
						nomes.add(pacote + "." + nome.substring(0, nome.length() - SUFIXO_CLASSE.length()));
					}
				}
			}
		}
		return nomes;
	}
}
