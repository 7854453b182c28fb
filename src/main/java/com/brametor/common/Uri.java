/*
 * Resolves a reference against a base that is either a local absolute path or a URL, building the
 * result by plain string joining.
 */
package com.brametor.common;

import java.io.File;
import java.net.URL;

public class Uri
{	
	public static String resolve(String basePath, String uri)
	{
		try
		{
			if (basePath.charAt(0) == '/')
			{
				if (uri.length() > 1 && uri.charAt(0) == '/')
				{
					return uri;					
				}
				File f = new File(basePath);
				// An existing directory is joined as a folder; anything else, including a path
				// that does not exist, has its last segment replaced.
				if (f.isDirectory())
				{
					String tmpBasePath = basePath;
					if (!tmpBasePath.endsWith("/"))
					{
						tmpBasePath += '/';
					}
					return tmpBasePath + uri;
				}
				else
				{
					return basePath.substring(0, basePath.lastIndexOf('/') + 1) + uri;
				}
			}
			else if (uri.length() > 6 && (uri.substring(0, 5).equals("http:") || uri.substring(0, 6).equals("https:")))
			{
				return uri;
			}
			else if (uri.length() > 1 && uri.charAt(0) == '/')
			{
				URL url1 = new URL(basePath);
				String base1 = url1.getProtocol() + "://" + url1.getHost();
				// A missing port falls back to the scheme's default, which is then written out
				// explicitly; getDefaultPort gives -1 for unknown schemes, and the check below
				// skips that case.
				int port = url1.getPort() > 0 ? url1.getPort() : url1.getDefaultPort(); 
				if (port > 0)
				{
					base1 += ":" + port;					
				}
                return base1 + uri;
			}
			else
			{
				int slashPos = basePath.lastIndexOf('/');
				// A last slash at index 8 or lower belongs to the scheme's "://" (index 6 for
				// http, 7 for https), so the base has no path and a slash is added before uri.
				if (slashPos <= 8)
				{
					return basePath + "/" + uri;					
				}
				else
				{
					return basePath.substring(0, slashPos + 1) + uri;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a malformed base URL, falls back to the slash rule, and a
			// base starting with '/' always takes the substring branch.
			int slashPos = basePath.lastIndexOf('/');
			if (slashPos <= 8 && basePath.charAt(0) != '/')
			{
				return basePath + "/" + uri;					
			}
			else
			{
				return basePath.substring(0, slashPos + 1) + uri;
			}						
		}
	}
}
