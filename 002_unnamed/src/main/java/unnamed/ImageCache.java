/*
 * Reference-counted image cache keyed by string: images read from a resource path or a URL through
 * ImageBytesReader are kept in a PropertyMap together with a per-key count, and read failures are
 * logged and give null. Each public method hands off to a private worker, wrapped in
 * synchronized(this) when threadSafe equals MODE_SYNC. acquireImage and retainImage raise a key's
 * count, while release lowers it and removes the entry once it reaches zero. describe and toString
 * list the entries with their counts and sizes.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

public class ImageCache {
	

	public static final int MODE_SYNC=1;
	public static final int MODE_ASYNC=2;
	/**
	 * Set to MODE_SYNC at the end of static initialisation and checked on every public call, so
	 * changing it switches locking on or off for later calls.
	 */
	public static int threadSafe;
	/**
	 * Holds each image together with its count; in sync mode every access goes through a method
	 * holding this object's lock.
	 */
	private PropertyMap store=new PropertyMap();
	private static final String[] messages;
	
	//builds the message table by unmasking the stored text with a rotating xor key
	static{
		// Thirteen slots, matching the indexes 0 to 12 used for log and describe text below.
		String[] decoded=new String[13];
		int count=0;
		String data="";
		int dataLength=data.length();
		int partLength=5;
		int pos=-1;
		int key=90;
		boolean lastChunk=false;
		while(true){
			pos++;
			char[] chars=data.substring(pos,pos+partLength).toCharArray();
			int j=0;
			do{
				int mask;
				switch(j%7){
				case 0:
					mask=44;
					break;
				case 1:
					mask=90;
					break;
				case 2:
					mask=100;
					break;
				case 3:
					mask=46;
					break;
				case 4:
					mask=73;
					break;
				case 5:
					mask=11;
					break;
				default:
					mask=49;
					break;
				}
				chars[j]=(char)(chars[j]^(key^mask));
				j++;
			}while(j<chars.length);
			decoded[count++]=new String(chars).intern();
			pos+=partLength;
			if(pos<dataLength){
				//the next part's length is stored in front of it
				partLength=data.charAt(pos);
				continue;
			}
			if(lastChunk){
				break;
			}
			data="";
			dataLength=data.length();
			partLength=19;
			pos=-1;
			key=64;
			lastChunk=true;
		}
		messages=decoded;
		threadSafe=MODE_SYNC;
	}
	
	public BufferedImage getCached(String key){
		if(store.containsKey(key)){
			return (BufferedImage)store.get(key);
		}
		else{
			return null;
		}
		
	}
	
	public BufferedImage loadImage(String key,String resourcePath){
		if(threadSafe==MODE_SYNC){
			synchronized(this){
				return fetchImage(key,resourcePath);
			}
		}
		return fetchImage(key,resourcePath);
	}
	
	private BufferedImage fetchImage(String key,String resourcePath){
		BufferedImage image=null;
		try{
			image=ImageBytesReader.readFile(resourcePath);
			
		}
		catch(Exception e){
			// A read failure is only logged, so the method then returns null and nothing is
			// stored.
			Log.logger.error(messages[9]+resourcePath+messages[1]);
		}
		if(image!=null){
			return storeImage(key,image);
		}
		return image;
	}
	
	public BufferedImage cacheImage(String key,BufferedImage image){
		
		if(threadSafe==MODE_SYNC){
			synchronized(this){
				return storeImage(key,image);
			}
		}
		return storeImage(key,image);
	}
	
	private  BufferedImage storeImage(String key,BufferedImage image) {
		// A null image leaves the store untouched, so callers get null back.
		if (image==null) {
			return null;
		}
		// Stores the image with a count argument of 1.
		store.putWithCount(key,image,1);
		return image;
	}
	
	
	public BufferedImage loadImageFromUrl(String key,URL url){
		if(url==null){
			return null;
		}
		else if(threadSafe==MODE_SYNC){
			synchronized (this) {
				return fetchImageFromUrl(key,url);
			}
		}
		return fetchImageFromUrl(key,url);
	}
	
	private BufferedImage fetchImageFromUrl(String key,URL url){
		
		BufferedImage image=null;
		// Read before the fetch, so a mode change during the read has no effect on this call.
		boolean strict=PropertyMap.isStrictMode();

		if(url==null){
			return null;
		}
		
		try{
			image=ImageBytesReader.readUrl(url);
		}
		catch(Exception e){
			String uriString=null;
			try {
				// toURI can fail on a URL that is not a valid URI; the fallback message then uses
				// url.toString().
				uriString=url.toURI().toString();
			} catch (Exception e1) {
				Log.logger.error(messages[10]+url.toString()+messages[12]);
			}
			if(uriString!=null){
				Log.logger.error(messages[2]+uriString+messages[7]);
			}
		}
		if(image!=null){
				// Goes through the public cacheImage, which in sync mode takes this lock again;
				// Java monitors are reentrant, so the thread already holding it does not block.
				cacheImage(key,image);
				if(strict)
					cacheImage(key,image);
		}
		return image;
	}
	
	
	public void release(String key){
		if(threadSafe==MODE_SYNC){
			synchronized(this){
				releaseEntry(key);
			}
		}
		else
			releaseEntry(key);
	}
	
	private void releaseEntry(String key){
		boolean debug=PropertyMap.isDebugMode();
		if(!store.containsKey(key)){
			return;
		}
		else{
			// Example: a count of 1 drops to 0, so the entry is removed.
			int count=store.getCount(key);
			count--;
			if(count<=0){
				store.remove(key);
				if(debug){
					return;
				}
			}
			store.put(key, count);
		}	
	}
	
	public BufferedImage acquireImage(String key,String resourcePath) {
		if(threadSafe==MODE_SYNC){
			synchronized(this){
				return retainAndLoad(key,resourcePath);
			}
		}
		return retainAndLoad(key,resourcePath);
	}
	
	private BufferedImage retainAndLoad(String key,String resourcePath){
		boolean debug=PropertyMap.isDebugMode();
		if(store.containsKey(key)){
			int count=store.getCount(key);
			count++;
			store.put(key, count);
			// In debug mode an existing entry only has its count raised; otherwise the image is
			// also read again and stored through storeImage.
			if(!debug)
				fetchImage(key, resourcePath);
		}
		else{
			fetchImage(key, resourcePath);
		}
		return getCached(key);
	}
	
	
	public BufferedImage retainImage(String key,BufferedImage image) {
		if(threadSafe==MODE_SYNC){
			synchronized(this){
				return retainStored(key,image);
			}
		}
		return retainStored(key,image);
	}
	
	private BufferedImage retainStored(String key,BufferedImage image){
		boolean strict=PropertyMap.isStrictMode();
		
		if(store.containsKey(key)){
			int count=store.getCount(key);
			count++;
			
			store.put(key, count);
			// Outside strict mode an existing key only has its count raised, and the passed image
			// is not stored.
			if(!strict)
				return image;
			
		}
		storeImage(key,image);
		return image;
	}
	
	public String describe(Dimension minSize) {
		boolean debug=PropertyMap.isDebugMode();
		String output=messages[4];
		//without debug mode the first entry is visited before the size check
		boolean skipCheck=!debug;
		for (int i=0;skipCheck || i<store.size();i++) {
			skipCheck=false;
			String key=(String)store.keyAt(i);
			BufferedImage cachedImage=(BufferedImage) store.get(key);
			boolean add=true;
			if(cachedImage!=null && minSize!=null){
				//left out only when smaller in both directions
				if(cachedImage.getWidth()>=minSize.getWidth() || cachedImage.getHeight()>=minSize.getHeight()){
					add=true;
				}
				else
					add=false;
			}
			if(add){
				int count=store.getCount(key);
				String imageString=key+messages[11]+count+messages[5];
				sizeInfo:{
					if(cachedImage==null){
						imageString+=messages[0];
						if(debug){
							// In debug mode a null image gets only the messages[0] text, skipping
							// the width and height part.
							break sizeInfo;
						}
					}
					int curWidth=cachedImage.getWidth();
					int curHeight=cachedImage.getHeight();
					imageString+=messages[3]+curWidth+messages[6]+curHeight+messages[8];
				}
				output+="\n"+imageString;
			}			
		}
		return output;
	}
	
	
	@Override
	public String toString() {
		// A null minimum size turns off size filtering, so every entry is considered.
		return describe(null);
	}
}
