/*
 * Runs the Cocoon servlet with two additions. At init, if the "java.class.path" system property is
 * unset, it builds one from the working directory, ./lib, /WEB-INF/classes and /WEB-INF/lib, plus
 * every jar directly inside each existing directory. On each request it wraps the request so that
 * reads of the include servlet path attribute return the path CocoonFilter stored under BASEPATH.
 */
package com.jalvevex.cocoon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.cocoon.Cocoon;

/**
 * A proxy for the Cocoon Servlet, allows classpath to be established
 * and prepares the request for the CocoonFilter.
 */
public class CocoonServlet extends Cocoon {

  public void init(ServletConfig config) throws ServletException {
    // Runs before super.init so Cocoon starts with the property already set; an existing value is
    // left alone.
    if (System.getProperty("java.class.path") == null) {
      System.setProperty("java.class.path", getClasspath(config));
    }
    super.init(config);
  }

  public void service(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {

    //
    // Swap the path from the one set by a 'forward', with the one
    // set in the "_cocoon_basepath" attribute.
    //
    super.service(new HttpServletRequestWrapper(request) {
        // Only this one attribute name is redirected; every other lookup goes to the wrapped
        // request unchanged.
        public Object getAttribute(String name) {
          Object object = null;
          if ("javax.servlet.include.servlet_path".equals(name)) {
            object = super.getAttribute(CocoonFilter.BASEPATH);
          } else {
            object = super.getAttribute(name);
          }
          return object;
        }
    }, response);
  }

  private String getClasspath(ServletConfig config) {

    ServletContext sc = config.getServletContext();
    // A set, so a directory reached twice, such as "." and a real path that match, is listed once;
    // iteration order is not fixed.
    Set            cp = new HashSet();

    addDir(".", cp);
    addDir("./lib", cp);
    addDir(sc.getRealPath("/WEB-INF/classes"), cp);
    addDir(sc.getRealPath("/WEB-INF/lib"), cp);

    return createString(cp);
  }

  private void addDir(String path, Set set) {

    // getRealPath yields null when the application is not unpacked
    if (path == null) {
      return;
    }

    File dir = new File(path);

    if (!dir.exists()) {
      return;
    }

    // Any existing path is added, including a plain file; only directories are then searched for
    // jars.
    set.add(dir);

    if (dir.isDirectory()) {
      File[] files = dir.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          // The lowercase comparison also accepts "Lib.JAR".
          return name.toLowerCase().endsWith(".jar");
        }
      });

      for (int i = 0; i < files.length; i++) {
        set.add(files[i]);
      }
    }
  }

  private String createString(Set set) {

    Iterator it  = set.iterator();
    StringBuffer buf = new StringBuffer();

    while (it.hasNext()) {
      buf.append(it.next().toString());
      // Appended after each entry, so two entries give "a:b:" on Unix, with a trailing separator.
      buf.append(File.pathSeparator);
    }

    return buf.toString();
  }

}
