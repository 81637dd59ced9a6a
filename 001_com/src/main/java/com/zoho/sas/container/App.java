/*
 * Resolves the application home from the app.home setting and reads the Implementation-Version
 * main manifest attribute of lib/sas.jar under that home; the jar is closed by try-with-resources,
 * and a missing attribute yields null.
 */
package com.zoho.sas.container;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class App
{
    public static String home()
    {
        return Configuration.getString("app.home");
    }
    
    public static String sasVersion() throws IOException
    {
        String sasJarPath = home() + File.separator + "lib" + File.separator + "sas.jar";
        try(JarFile jarFile = new JarFile(sasJarPath))
        {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue("Implementation-Version");
        }
    }
}
