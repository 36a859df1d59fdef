/*
 * Keeps downloaded ad resources on disk, one folder per resource id under the app cache directory.
 * Each folder holds the resource files plus "md5" and "date" marker files. Callers write those
 * markers after a download. isResourceUpToDate compares the stored checksum with a descriptor, and
 * loadCachedBitmap decodes images from an ad's resource-set folder. removeUnusedResources prunes
 * folders that no current ad references, using the date marker and configured limits. Read and
 * check failures are logged and returned as null or false, while null arguments throw and the
 * write methods propagate IOException.
 */
package com.batch.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.batch.android.e.ConfigManager;
import com.batch.android.e.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The ad cache, used to cache resources
 */
public final class AdCache
{
	/**
	 * Every resource folder is created beneath this single directory inside the app cache dir.
	 */
	private static final String cacheFolder = "batch_adres";
	
	private static String getCacheFolder(Context context)
	{
		return context.getCacheDir() + "/" + cacheFolder;
	}
	
	/**
	 * Get a resource path
	 * @return resource path
	 */
	public static String getResourcePath(Context context, String path)
	{
		// Callers pass a resource or resource-set id here, so the result is that resource's
		// folder; files inside it are addressed with new File(folder, name).
		return getCacheFolder(context) + "/" + path;
	}
	
	/**
	 * Load a bitmap from cached ad
	 * @return the bitmap, or null if error
	 */
	public static Bitmap loadCachedBitmap(Context context, String path, Ad ad)
	{
		try
		{
			// The path argument is relative to the ad's resource-set folder.
			File imageFile = new File(getResourcePath(context, ad.getResourceSet().getId()), path);

			if (!imageFile.exists())
			{
				Logger.warning("Trying to get image at path " + imageFile.getAbsolutePath() + ", but not exist");
				return null;
			}
			
			// BitmapFactory returns null when the file cannot be decoded, so callers get null both
			// for a missing file and for unreadable data.
			return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			Logger.error("Error while reading cached image : " + ad.getResourceSet().getId() + "[" + path + "]", e);
			return null;
		}
	}
	
	/**
	 * Remove resources that are not used by the given ads, when expired or when there are too many resources
	 * @param ads ads
	 */
	public static void removeUnusedResources(Context context, List<Ad> ads)
	{
		if (ads == null)
			throw new NullPointerException("ads==null");
		
		try
		{
			File cache = new File(getCacheFolder(context));
			
			Calendar deleteCal = Calendar.getInstance();
			// The cutoff is now minus the configured hours; for example, 48 at 10:00 gives 10:00
			// two days earlier. A missing or non-numeric parameter throws here, the catch below
			// logs it, and nothing is pruned.
			deleteCal.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(ConfigManager.getInstance(context).getParameter("ads.cache.expiration.hours")));
			Date deleteDate = deleteCal.getTime();
		
			if (cache.exists() && cache.isDirectory())
			{
				// Decremented on each deletion, so unused fresh resources are deleted only down to
				// the maximum.
				int nResources = cache.list().length;
				int maxResources = Integer.parseInt(ConfigManager.getInstance(context).getParameter("ads.cache.maxresources"));

				// Folder names are compared with resource-set ids, so only a folder named exactly
				// after a set in use is protected.
				for (String currentResource : cache.list())
				{								
					boolean unusedResource = true;
					
					for (Ad ad : ads)
					{
						if (ad.getResourceSet().getId().equals(currentResource))
						{
							unusedResource = false;
							break;
						}
					}
					
					// Current resource is not used by any ad
					if (unusedResource)
					{
						// readDate returns null when the date file is missing or unparseable, and
						// the check below treats that as expired.
						Date lastAccess = readDate(context, new Resource(currentResource));
						
						// Example: 12 folders with a maximum of 10, where the first two listed are
						// unused but fresh. The first is deleted because 12 > 10 and the count
						// drops to 11; the second goes because 11 > 10; later fresh ones are kept.
						// Folders in use are never deleted, even above the maximum.
						if (lastAccess == null || lastAccess.before(deleteDate) || nResources > maxResources)
						{
							Logger.debug("Delete not needed resource [" + currentResource + "]");
							deleteRecursively(new File(cache, currentResource));
							nResources--;
						}
						else
							Logger.debug("Resource [" + currentResource + "] is not needed but not expired, keeping it");
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("Error while clearing images", e);
		}
	}
	
	/**
	 * Delete a resource
	 */
	public static void deleteResource(Context context, Resource r)
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		try
		{
			String resourcePath = getResourcePath(context, r.getId());
			File resourceFile = new File(resourcePath);
						
			if (resourceFile.exists())
				deleteRecursively(resourceFile);
		}
		catch (Exception e)
		{
			Logger.error("Error while cleaning resource [" + r.getId() + "]", e);
		}
	}
	
	/**
	 * Check if a resource is up to date in cache
	 * @return {@code true} if up to date
	 */
	public static boolean isResourceUpToDate(Context context, Resource r, ResourceDescriptor d)
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		try
		{
			String resourcePath = getResourcePath(context, r.getId());
			File resourceFile = new File(resourcePath); 
			
			if (!resourceFile.exists())
				return false;
			
			// A missing md5 file makes readMd5 return null, so equals fails and the resource
			// counts as stale; a null descriptor throws, is caught, and also yields false.
			return d.getMd5().equals(readMd5(context, r));
		}
		catch (Exception e)
		{
			Logger.error("Error while checking resource existance [" + r.getId() + "]", e);
		}
		
		return false;
	}
	
	/**
	 * Recursively delete files
	 */
	private static void deleteRecursively(File file)
	{
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
				deleteRecursively(child);
		}
		
		// Children are removed first because File.delete fails on a non-empty directory; the
		// result is ignored.
		file.delete();
	}
	
	/**
	 * Read a md5 checksum from local resource
	 * @return MD5 checksum
	 */
	public static String readMd5(Context context, Resource r) 
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		BufferedReader reader = null;
		
		try 
		{
			reader = new BufferedReader(new FileReader(new File(getResourcePath(context, r.getId()), "md5")));
						
			// Only the first line is used, matching the single value writeMd5 stores.
			return reader.readLine();
		} 
		catch (Exception e) 
		{
			Logger.error("Error while reading MD5 for resource\u00a0[" + r.getId() + "]", e);
			return null;
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Write an MD5 checksum on local cache
	 */
	public static void writeMd5(Context context, Resource r, ResourceDescriptor d) throws IOException
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		if (d == null)
			throw new NullPointerException("declination==null");
		
		FileWriter writer = null;
		
		try 
		{
			File resourceFile = new File(getResourcePath(context, r.getId()), "md5");
			// FileWriter replaces an existing md5 file; if the resource folder does not exist it
			// throws IOException, which reaches the caller.
			writer = new FileWriter(resourceFile);
			writer.write(d.getMd5());
		} 
		finally 
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Write resource date
	 */
	public static void writeDate(Context context, Resource r) throws IOException
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		FileWriter writer = null;
		
		try 
		{
			writer = new FileWriter(new File(getResourcePath(context, r.getId()), "date"));
			// The value is stored as milliseconds since the epoch in decimal text, the form
			// readDate parses back.
			writer.write(String.valueOf((new Date()).getTime()));
		} 
		finally 
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception e){}
		}		
	}
	
	/**
	 * Read a resource date
	 * @return The date 
	 */
	public static Date readDate(Context context, Resource r) 
	{
		if (r == null)
			throw new NullPointerException("resource==null");
		
		BufferedReader reader = null;
		
		try 
		{
			reader = new BufferedReader(new FileReader(new File(getResourcePath(context, r.getId()), "date")));
			
			// An empty file makes readLine return null, so Long.valueOf throws and the method
			// returns null.
			return new Date(Long.valueOf(reader.readLine()));
		} 
		catch (Exception e) 
		{
			Logger.error("Error while reading download date for resource\u00a0[" + r.getId() + "]", e);
			return null;
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e){}
		}
	}
}
