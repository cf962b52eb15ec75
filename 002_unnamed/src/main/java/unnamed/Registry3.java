package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public enum Registry3 {

	/** Controller modes: none, rotating, translating. */
	DEFAULT, ROTATE, TRANSLATE;

	private static final String[] keys;

	// decodes the key table from two encoded sources
	static
	{
		final String[] decoded=new String[6];
		final Logger2[] initialLayout=new Logger2[4];
		int count=0;
		setLayout(initialLayout);
		String source="";
		int sourceLength="".length();
		int chunkLength='\u0011';
		int key=127;
		int pos=-1;
		boolean lastSource=false;
		while(true){
			pos++;
			final char[] chars=source.substring(pos,pos+chunkLength).toCharArray();
			int index=0;
			do{
				int mask;
				switch(index%7){
					case 0: mask=82; break;
					case 1: mask=11; break;
					case 2: mask=54; break;
					case 3: mask=14; break;
					case 4: mask=20; break;
					case 5: mask=71; break;
					default: mask=87; break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
				index++;
			}while(index<chars.length);
			decoded[count++]=new String(chars).intern();
			pos+=chunkLength;
			if(pos<sourceLength){
				chunkLength=source.charAt(pos);
				continue;
			}
			if(lastSource){break;}
			source="";
			sourceLength="".length();
			chunkLength='\u0005';
			pos=-1;
			key=43;
			lastSource=true;
		}
		keys=decoded;
	}
	
	private static Logger2[] layout;
	
	public static void setLayout(Logger2[]j2){
		layout=j2;
	}
	
	public static Logger2[] getLayout(){
		return layout;
	}

	private static final ConstraintEditor[] guards=new ConstraintEditor[0];

	/** Flow switches of the event nodes (never null). */
	public static ConstraintEditor[] guards(){
		return guards;
	}

	
	// DECLARE MAIN INSTANCE VARIABLES
	
	public EmbeddedPanel node;
	public EditorPanel3D model;
	public int x1=1;
	public int x2=2;
	public int x3=-1;
	
	private Registry3()
	{
	}

	private Registry3(final EmbeddedPanel parentNode)
	{
		node=parentNode;
		
		if(node.getContent() instanceof  EditorPanel3D){
			model=(EditorPanel3D)node.getContent();
			x1=model.getMode();
			x2=model.getViewMode();
			x3=model.getSubMode();
		}
	}
	
	public boolean hasModel()
	{
		return null!=model;
	}

	public AxisFrame resolvePose(SelectableObject obj)
	{
		final String mode=null!=model?model.getModeName():null;
		
		if(null==mode){return null;}
		
		final boolean preview=null!=model?model.isPreviewMode():false;
		
		if(null!=model)
		{
			return resolveByName(obj,mode,preview);
		}
		else
		{
			return resolveByName(obj,mode,preview);
		}
	}
	
	private static AxisFrame computeFrame(final SelectableObject obj,final int variant)
	{
		if(null==obj)return null;
		
		final Vector3f defaultAxis=GeometryUtil.getDefaultAxis();
		
		final Point3d origin=obj.getOrigin();
		
		final Vector3d xAxis=obj.getAxisX();
		final Vector3d yAxis=obj.getAxisY();
		final Vector3d zAxis=obj.getAxisZ();
		
		boolean defaultAxes=false;
		
		if(Math.abs(zAxis.y)==0x1)
		{
			defaultAxes=true;
		}
		
		Vector3f primary=null;
		
		Vector3f secondary=null;
		
		AxisFrame frame=new AxisFrame();
		
		frame.setOrigin((Tuple3d)origin);
		
		switch(variant){
			default:	
			{
				if(defaultAxes)
				{
					primary=new Vector3f(yAxis);
					
					if(Math.abs(primary.x)==((float)0x1))
					{ 
						if(primary.x==((float)0x1))
						{
							primary.set( -primary.x,-primary.y,-primary.z );
						}
					}
					
					secondary=defaultAxis;
				}
				
				else
				{
					primary=new Vector3f(zAxis);
					
					int neg=0x1;
					
					if(Math.abs(primary.x)==((float)0x1))
					{
						if(primary.x==((float)0x1))
						{
							primary.set( -primary.x,-primary.y,-primary.z );
							
							neg=-0x1;
						}
					}
					
					secondary=new Vector3f((float)(neg*yAxis.x),(float)(neg*yAxis.y),(float)(neg*yAxis.z));
				}
				
				break;
			}
			
			case 0x1:
			{
				if(defaultAxes)
				{
					primary=new Vector3f(xAxis);
					
					if(Math.abs(primary.x)==((float)0x1))
					{
						if(primary.x==((float)0x1))
						{
							primary.set( -primary.x,-primary.y,-primary.z );
						}
					}
					
					secondary=defaultAxis;
				}
				
				else
				{
					primary=new Vector3f(zAxis);
					
					int neg=0x1;
					
					if(Math.abs(primary.x)==((float)0x1))
					{
						if(primary.x==((float)0x1))
						{
							primary.set( -primary.x,-primary.y,-primary.z );
							
							neg=-0x1;
						}
					}
					
					
					secondary=new Vector3f((float)(-neg*xAxis.x),(float)(-neg*xAxis.y),(float)(-neg*xAxis.z));
				}
				
				break;
			}
			
		}
		
		// COPY axes TO FRAME
		
		frame.setAxes(primary,secondary,false,false);
		
		return frame;
	}
	
	private static AxisFrame computeFrameSafe(final SelectableObject obj,
			final int variant){
		if(obj==null){return null;}
		final boolean v4=true;
		final double threshold=0.999	;
		final Vector3f defaultAxis=GeometryUtil.getDefaultAxis();
		final Point3d origin;
		final Vector3d xAxis;
		final Vector3d yAxis;
		final Vector3d zAxis;
		{
			final AxisFrame source=obj.getFrame();
			if(source==null){return null;}
			origin=source.getOrigin();
			xAxis=source.getXAxis();
			yAxis=source.getYAxis();
			zAxis=source.getZAxis();
		}
		boolean defaultAxes=false;
		if(Math.abs(zAxis.y)>threshold){
			defaultAxes=true;
		}
		Vector3f primary=null;
		Vector3f secondary=null;
		AxisFrame frame=new AxisFrame();
		frame.setOrigin((Tuple3d)origin);
		switch(variant){
			case 1:{
				if(defaultAxes){
					primary=new Vector3f(xAxis);
					if(Math.abs(primary.x)>threshold){
						if(primary.x>threshold){
							primary.negate();;
						}
					}
					secondary=defaultAxis;
				}else{
					primary=new Vector3f(zAxis);
					int neg=1;
					if(Math.abs(primary.x)>threshold){
						if(primary.x>threshold){
							primary.negate();;
							neg=-1;
						}
					}
					secondary=new Vector3f((float)(-neg*xAxis.x),
							(float)(-neg*xAxis.y),
							(float)(-neg*xAxis.z));
				}
				break;
			}
			default:{
				if(defaultAxes){
					primary=new Vector3f(yAxis);
					if(Math.abs(primary.x)>threshold){
						if(primary.x>threshold){
							primary.negate();
						}
					}
					secondary=defaultAxis;
				}else{
					primary=new Vector3f(zAxis);
					int neg=1;
					if(Math.abs(primary.x)>threshold){
						if(primary.x>threshold){
							primary.negate();
							neg=-1;
						}
					}
					secondary=new Vector3f((float)(neg*yAxis.x),
							(float)(neg*yAxis.y),
							(float)(neg*yAxis.z));
				}
				break;	
			}
		}
		frame.setAxes(primary,secondary,v4,v4);
		return frame;
	}
	
	public static AxisFrame resolveByName(final SelectableObject obj,
			final String mode,final boolean displayPreview){
		final Logger2[]currentLayout=getLayout();
		if(obj==null){return null;}
		AxisFrame frame=null;
		search:{
			switch(mode.hashCode()){
				case 2030823:
					if(!mode.equals(keys[3])){return frame;}
					break search;
				case 67167753:
					if(!mode.equals(keys[4])){return frame;}
					break search;
				case 1771589183:
					if(!mode.equals(keys[5])){return frame;}
					break;
				case 1771589184:
					if(!mode.equals(keys[1])){return frame;}
					break;
				default:
					return frame;
			}
			final int v1=mode.equals(keys[0])?1:2;
			frame=null;
			if(displayPreview){
				frame=computeFrameSafe(obj,v1);
			}
			if(frame==null){
				frame=computeFrame(obj,v1);
			}
			return frame;
		}
		final int v1=mode.equals(keys[2])?1:2;
		final AxisFrame src=obj.getFrame(v1);
		if(src==null){return null;}
		frame=new AxisFrame();
		copy:{
			if(v1==1){
				frame.copyFrom(src);
				if(currentLayout!=null){break copy;}
			}
			frame.setOrigin((Tuple3f)src.getOriginF());
			final Vector3f sourceX=src.getXAxisF();
			final Vector3f flippedX=new Vector3f(sourceX);
			flippedX.negate();
			frame.setAxes(flippedX,obj.getFrame(v1).getYAxisF(),false,false);
		}
		final double limit=0.99;
		if(Math.abs(frame.getZAxisF().y)<limit){
			Vector3d xAxis=new Vector3d(frame.getXAxisF());
			Vector3d yAxis=new Vector3d(frame.getYAxisF());
			int flip=0;
			int neg=0;
			check:{
				if(Math.abs(xAxis.y)>limit){
					flip=1;
					neg=xAxis.y>0?1:-1;
					if(currentLayout!=null){break check;}
				}
				if(Math.abs(yAxis.y)>limit && yAxis.y<0){
					flip=2;
				}
			}
			switch(flip){
				case 1:{
					Vector3d newX;
					Vector3d newY;
					choose:{
						if(neg==1){
							newX=new Vector3d(-yAxis.x,-yAxis.y,
									-yAxis.z);
							newY=new Vector3d(xAxis);
							if(currentLayout!=null){break choose;}
						}
						newX=new Vector3d(yAxis);
						newY=new Vector3d(-xAxis.x,-xAxis.y,
								-xAxis.z);
					}
					frame.setAxes(newX,newY,false,false);
					if(currentLayout==null){
						xAxis.negate();
						yAxis.negate();
						frame.setAxes(xAxis,yAxis,false,false);
						break;
					}
					return frame;
				}
				case 2:{
					xAxis.negate();
					yAxis.negate();
					frame.setAxes(xAxis,yAxis,false,false);
					break;
				}
				default:
					break;
			}
			if(currentLayout!=null){return frame;}
		}
		{
			final Vector3d xAxis=new Vector3d(frame.getXAxisF());
			final Vector3d yAxis=new Vector3d(frame.getYAxisF());
			if(yAxis.z<0){
				xAxis.negate();
				yAxis.negate();
				frame.setAxes(xAxis,yAxis,false,false);
			}
		}
		return frame;
	}
}
