/*
 * Finds classes by reflection in two ways. getClasses locates a class's package directory through
 * the context class loader and walks it recursively, loading each .class file by name, and
 * getAllAssignedClass keeps only the subtypes from that list. getAllActionSubClass instead reads
 * the loader's own record of already loaded classes and filters it the same way.
 */
package com.draronex.common;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CommonUtil {
    /**
     * Keeps the classes from cls's package and its subdirectories that cls is assignable from,
     * leaving out cls itself, so an interface yields its implementors and a class yields its
     * subclasses.
     */
    public static List<Class<?>> getAllAssignedClass(Class<?> cls) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c : getClasses(cls)) {
            if (cls.isAssignableFrom(c) && !cls.equals(c)) {
                classes.add(c);
            }
        }
        return classes;
    }

    //find the package of baseCls
    public static List<Class<?>> getClasses(Class<?> baseCls) throws Exception {
        String packageName = baseCls.getPackage().getName();
        String packagePath = packageName.replace(".", "/");
        URL url = Thread.currentThread().getContextClassLoader().getResource(packagePath);
        // A file URL goes through toURI, so escapes such as %20 are decoded. Other protocols fall
        // back to the URL's raw file part.
        return getClasses("file".equals(url.getProtocol()) ? new File(url.toURI()) : new File(url.getFile()), packageName);
    }

    //find all class in 'package'
    public static List<Class<?>> getClasses(File packageFile, String packageName) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        if (!packageFile.exists()) {
            return classes;
        }

        for (File file : packageFile.listFiles()) {
            if (file.isDirectory()) {
                classes.addAll(getClasses(file, packageName + "." + file.getName()));
            }
            String fileName = file.getName();
            if (fileName.endsWith(".class")) {
                // Strips the six characters of ".class", so Foo.class under package a.b loads
                // a.b.Foo. Class.forName also initializes each class it loads.
                classes.add(Class.forName(packageName + '.' + fileName.substring(0, fileName.length() - 6)));
            }
        }
        return classes;
    }

    public static List<Class<?>> getAllActionSubClass(String classPackageAndName) throws Exception {
        List<Class<?>> result = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class classloader = loader.getClass();
        Class actionClass = Class.forName(classPackageAndName);

        // Climbs to java.lang.ClassLoader because getDeclaredField sees only fields declared on
        // that exact class. Only classes already listed in that vector when the call runs are
        // found.
        while (classloader != java.lang.ClassLoader.class) {
            classloader = classloader.getSuperclass();
        }
        Field cassF = classloader.getDeclaredField("classes");
        cassF.setAccessible(true);
        Vector<Class<?>> vet = (Vector<Class<?>>) cassF.get(loader);
        for (int i = 0; i < vet.size(); i++) {
            Class<?> tempClass = vet.get(i);
            if (actionClass.isAssignableFrom(tempClass) && !actionClass.equals(tempClass)) {
                result.add(tempClass);
            }
        }
        return result;
    }


}
