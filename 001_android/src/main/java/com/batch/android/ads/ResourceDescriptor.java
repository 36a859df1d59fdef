package com.batch.android.ads;

import java.io.Serializable;

/**
 * Internal wrapper for a resource descriptor
 */
public class ResourceDescriptor implements Serializable
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The type of resource
	 */
	private ResourceType type;
	
	/**
	 * The URL of the resource
	 */
	private String url;
	
	/**
	 * The MD5 of the file
	 */
	private String md5;
	
	/**
	 * Constructor
	 * @param type resource type, must not be null
	 * @param url resource URL, must not be null
	 * @param md5 file MD5, must not be null
	 */
	public ResourceDescriptor( ResourceType type, String url, String md5 )
	{
		if ( type == null )
		{
			throw new NullPointerException( "type==null" );
		}
				
		if ( url == null )
		{
			throw new NullPointerException( "url==null" );
		}
		
		if ( md5 == null )
		{
			throw new NullPointerException( "md5==null" );
		}
		
		this.type = type;
		this.md5 = md5;
		this.url = url;
	}
	
	/**
	 * Get the resource URL
	 */
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * Get the resource md5
	 */
	public String getMd5()
	{
		return md5;
	}
	
	/**
	 * Get the resource type
	 */
	public ResourceType getType()
	{
		return type;
	}
	
	@Override
	public boolean equals( Object obj)
	{
		if ( obj == null || !( obj instanceof ResourceDescriptor) )
		{
			return false;
		}
		
		ResourceDescriptor other = (ResourceDescriptor) obj;
		
		// The constructor guarantees non-null fields, so no null guard is needed. Enum constants
		// are singletons, so == is enough for the type.
		return this.url.equals( other.url ) && this.md5.equals( other.md5 ) && this.type == other.type;
	}
	
	@Override
	public int hashCode()
	{
		return ( url.hashCode() * 31 + md5.hashCode() ) * 31 + type.ordinal();
	}
	
	/**
	 * Resource types
	 */
	public enum ResourceType
	{
		/**
		 * All assets
		 */
		ALL( 0xff ),
		
		/**
		 * No creative asset
		 */
		NO_CREATIVE( ALL.value - 1 );
				
		/**
		 * Int value of the type
		 */
		public int value;
		
		/**
		 * Constructor
		 */
		private ResourceType( int value )
		{
			// NO_CREATIVE takes 0xff - 1 = 0xfe (254). That works only while ALL is declared
			// before it.
			this.value = value;
		}
		
		/**
		 * Get the resource type from its name, or null if it doesn't match
		 */
		public static ResourceType fromName( String name )
		{
			try
			{
				// A null or unknown name makes valueOf throw, and that is turned into null.
				return ResourceType.valueOf( name );
			}
			catch ( Exception e )
			{
				// Ignore
				return null;
			}
		}
		
		/**
		 * Get the resource type from its int value, or null if none matches
		 */
		public static ResourceType fromValue( int value )
		{
			// This is a linear scan over the constants: 0xfe gives NO_CREATIVE, and a value such
			// as 0 gives null.
			for ( ResourceType t : ResourceType.values() )
			{
				if ( t.value == value )
				{
					return t;
				}
			}
			
			return null;
		}
	}
}
