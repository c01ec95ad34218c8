import com.apple.audio.toolbox.AUGraph;
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.units.AudioUnit;
import com.apple.audio.units.MusicDevice;
import com.apple.cocoa.application.NSDocument;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.component.ComponentDescription;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class to manage the sound sources i.e. sound banks / fonts with or without
 * an effect
 *
 */
public class SoundSources {

	/**
	 * Five parallel lists share one index per source. Entry i in each list, and mixer input i, all
	 * belong to the same source, so every add and remove must touch all five.
	 */
	private NSMutableArray sFonts = new NSMutableArray(); // list of sound fonts currently in use / sound font property lists
	private NSMutableArray synthNodes = new NSMutableArray();
	private NSMutableArray instruments = new NSMutableArray(); // corresponding instruments tables for each sound font
	private NSMutableArray effects = new NSMutableArray(); // name of effect, e.g. Reverb
	/**
	 * Holds an AUNode, or the placeholder "" when the source has no effect. Code tests for a
	 * String to tell the two apart.
	 */
	private NSMutableArray effectNodes = new NSMutableArray(); // effect node, "" = no effect
	private AUGraph myAUGraph = null;
	private AUNode mixer = null;
	private AUEffects auEffects = null; // all the available effects
	private AUEditController auEditController = null;
	private NSDocument theDoc = null;
	
	public SoundSources(  AUGraph aug, AUNode mix, AUEffects aue, NSDocument doc ) {

		myAUGraph = aug;
		mixer = mix;
		auEffects = aue;
		theDoc = doc;
	}
	/**
	 * Called when a new project is started - add the first or necessary sound font / bank
	 */
	public void newProject() {
		
		// All five lists are cleared together so their indices stay aligned.
		sFonts.removeAllObjects();
		synthNodes.removeAllObjects();
		instruments.removeAllObjects();
		effects.removeAllObjects();
		effectNodes.removeAllObjects();
		
		// A null path with the "None" effect gives the default bank with no effect. It becomes
		// source 0.
		addSource( "Default Bank", null, 1, null, "None" );   // first selection
	}
	/*
	 * Called when populating from an existing project - nothing to do
	 */
	public void existingProject(){
	}
	public String getName( int index )	{
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
		
		return sf.getName();
	}
	public void setName( String nm, int index )	 {
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
	
		sf.setName( nm );
	}
	public float getVolume( int index )  {
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
		
		return sf.getVolume();
	}
	public void setVolume( float vol, int index )  {
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
		
		sf.setVolume( vol );
		try	{ 
			// The element argument is the source index, because each source feeds the mixer input
			// with the same number as its list index.
			AudioUnit mixerUnit = myAUGraph.getNodeInfo_AudioUnit( mixer );
			// Volume for each input - check parameter id
			mixerUnit.setParameter(0, 1,
                    index, vol, 0);
		} catch(Exception e) {
			Utils.warningAlert( "SoundSources.setVolume:" + e );
		}
	}
	public String getPath( int index )	{
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
		
		return sf.getPath();
	}
	public void setPath( String p, int index )	 {
		
		SoundFont sf = (SoundFont)  sFonts.objectAtIndex( index );
		
		sf.setPath( p );
	}
	public String getEffectName( int index )	{
		return (String) effects.objectAtIndex( index );
	}
	/**
	 * Save all the parameter values so they can be restored on boot-up
	 * @param index
	 * @return the encoded effect, or null if there is no effect
	 */
	public NSData encodeEffect( int index ) {
		
		try 	{
			// The "" placeholder means no effect, so there is nothing to encode and null is
			// returned.
			Object o = effectNodes.objectAtIndex( index );
			if ( o instanceof String )
				return null;
			
			AUNode eNode = (AUNode) effectNodes.objectAtIndex( index );
			AudioUnit au = myAUGraph.getNodeInfo_AudioUnit( eNode );
			
			return Utils.encodeEffect( au );
		}
		catch ( Exception e )	{
			System.out.println( "getEffectUnit:" + e );
			return null;
		}
	}
	public int getCount()	{
		return sFonts.count();
	}
	/**
	 * Add a new sound font / bank to the audio engine and make available in the UI
	 * @param name - comment to be used in the UI
	 * @param path - the location of the sound font / bank
	 * @param vol - volume in range 0 -> 1
	 * @param effect - the name of a desired effect 
	 */
	public void addSource( String name, String path, float vol, String projDir, String effect)	{
		
		// effects and effectNodes get their entry even when the effect is "None", which keeps
		// their length equal to sFonts.
		effects.addObject( effect );
		AUNode effectNode = null;
		if ( !effect.equals( "None" ) )	{	// attach the effect and connect to the mixer
			effectNode = auEffects.createEffect( effect );
			effectNodes.addObject( effectNode );
		}
		else
			effectNodes.addObject( "" );  // so the arrays stack
			
		// add to property list
		SoundFont sf = new SoundFont( name, path, vol );
		// The font must be added before getCount() is used below, so that port equals this
		// source's index.
		sFonts.addObject( sf );  
		
		try {
			// add the new synth node and musicSynth reference
			ComponentDescription cd = new ComponentDescription(
					1635085940, 1836413796,
					1684828960, 0 , 0);
			AUNode synth = myAUGraph.newNode( cd );
			synthNodes.addObject( synth );
			MusicDevice musicSynth = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit( synth );
			
			musicSynth.setProperty( 1005, 0, 0, false );
			// The mixer input is the new source's list index. With three sources, the third goes
			// to input 2.
			int port = getCount() - 1;
			
			// synth to output of effect
			if ( effectNode == null )
				myAUGraph.connectNodeInput( synth, 1, mixer, port );
			else	{
				myAUGraph.connectNodeInput( synth, 1, effectNode, 0 );  //input element 0
				myAUGraph.connectNodeInput( effectNode, 0, mixer, port ); // output element 0 input acc. to port
			}
			setVolume( vol, port );
				
			// null sound font means load the general midi bank
			if ( path != null )	{
				// A path relative to the project directory is resolved first. If it cannot be
				// found, the default bank is used instead of failing.
				if ( projDir != null ) {
					String newPath = Utils.checkPath( path, projDir );
					if ( newPath == null ) {
						Utils.warningAlert( "Can not locate sound font " + path );
						path = null;
					}
					else
						path = newPath;
				}
			}
			if ( path != null ) {
				File sb = new File( path );
				musicSynth.setProperty_SoundBank( sb );	
			}
			
			InstrumentTable it = new InstrumentTable( musicSynth );
			
			instruments.addObject( it );  // gathered instruments
			
			if ( !it.checkValidity() )
				Utils.warningAlert( "This sound font / bank contains no useful instruments" );
			
		}
		catch( Exception e ) {
			Utils.fatalAlert( "addSource:" + e );
		}
	} // of addsource method
	
	public void deleteSource( int index )	{
		
		int num = getCount();
		try {
			// Connections for inputs 1 up to count-1 are removed before the lists shrink. The
			// later sources then move down one index and are reattached to their new input
			// numbers.
			for ( int i=1; i < num; i++ ) {
				AUNode eNode = null;
				Object o = effectNodes.objectAtIndex( i );
				if ( !(o instanceof String) )
					eNode = (AUNode) effectNodes.objectAtIndex( i );
				
				myAUGraph.disconnectNodeInput( mixer, i );
				if ( eNode != null )
					myAUGraph.disconnectNodeInput( eNode, 0 );
			} 
			
			( (AUNode) synthNodes.objectAtIndex( index ) ).dispose();
			if ( !(effectNodes.objectAtIndex( index ) instanceof String) )
				( (AUNode) effectNodes.objectAtIndex( index ) ).dispose();
			
			// The entry is removed from every list at the same index so the lists stay aligned.
			sFonts.removeObjectAtIndex( index );
			synthNodes.removeObjectAtIndex( index );
			instruments.removeObjectAtIndex( index );
			effects.removeObjectAtIndex( index );
			effectNodes.removeObjectAtIndex( index );
			
			num = getCount();
			// This reconnects each remaining source to the mixer input that matches its new index.
			for ( int i=1; i < num; i++ ) {
				AUNode synthNode = (AUNode) synthNodes.objectAtIndex( i );
				AUNode eNode = null;
				Object o = effectNodes.objectAtIndex( i );
				if ( !(o instanceof String) )
					eNode = (AUNode) o;
				
				// re-attach
				if ( eNode == null )  //no effect
					myAUGraph.connectNodeInput( synthNode, 1, mixer, i );
				else {
					myAUGraph.connectNodeInput( synthNode, 1, eNode , 0 );
					myAUGraph.connectNodeInput( eNode, 0, mixer, i );
				}
			} 
		}
		catch (Exception e) {
			Utils.fatalAlert( "deleteSource:" + e )	;	
		}
	}
	/**
	 * Name, sound font, but retain its synth node and mixer input
	 * 
	 * @param name
	 * @param path
	 * @param index
	 */
	public void updateSource( String name, String path, int index )	{
		
		setName( name, index );
		// Unlike addSource, the path here is used as given, with no project-directory lookup or
		// null fallback. A null path throws and ends in the fatal alert.
		setPath( path, index );
		
		try {
			AUNode synthNode = (AUNode) synthNodes.objectAtIndex( index );
			MusicDevice musicSynth = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit( synthNode );
		
			File sb = new File( path );
			musicSynth.setProperty_SoundBank( sb );	
			
			InstrumentTable it = new InstrumentTable( musicSynth );

			instruments.replaceObjectAtIndex( index, it );
			
			if ( !it.checkValidity() )
				Utils.warningAlert( "This sound font / bank contains no useful instruments" );
		}
		catch (Exception e) {
			Utils.fatalAlert( "updateSource:" + e )	;	
		}
	
	}
	/** 
	 * Update the effect and attach all connections again, which now means disconnecting existing ones
	 * @param effect - index into the effect menu list in the UI
	 * @param index - index of the source which is being updated
	 */
	public void updateEffect( int effect, int index )  {
		
		try	{
			AUNode eNode = null;
			Object o = effectNodes.objectAtIndex( index );
			if ( !(o instanceof String) )
				eNode = (AUNode) effectNodes.objectAtIndex( index );
			
			// The old effect node is disconnected before it is disposed. The mixer input index is
			// then reused for the new chain.
			myAUGraph.disconnectNodeInput( mixer, index );
			if ( eNode != null )	{
				myAUGraph.disconnectNodeInput( eNode, 0 );
				eNode.dispose();
			}
			
			String effName = "None";
			// Menu entry 0 means no effect. Any other value selects the effect at that menu index.
			if ( effect != 0 )
				effName = auEffects.getEffect( effect ).getName();
			
			effects.replaceObjectAtIndex( index, effName );
			
			AUNode effectNode = null;
			if ( !effName.equals( "None" ) )	{	// attach the effect and connect to the mixer
				effectNode = auEffects.createEffect( effName );
				
				effectNodes.replaceObjectAtIndex( index, effectNode );
			}
			else {
				effectNodes.replaceObjectAtIndex( index, "" );
			}
			
			AUNode synth = (AUNode) synthNodes.objectAtIndex( index );
	
			// synth to output of effect
			if ( effectNode == null )
				myAUGraph.connectNodeInput( synth, 1, mixer, index );
			else	{
				myAUGraph.connectNodeInput( synth, 1, effectNode, 0 );  //input element 0
				myAUGraph.connectNodeInput( effectNode, 0, mixer, index ); // output element 0 input acc. to port
			}
		} 
		catch ( Exception e )	{
			System.out.println( "updateEffect:" + e );
		}
	}
	/**
	 * Re-apply the required effect parameter settings - retrieved from the saved project
	 * @param index
	 * @param effectParams - key = parameter index, value = float for the parameter
	 */
	public void setEffectParams( int index, Hashtable effectParams ) {
		
		try {
			Object o = null;
			// The entry at index must hold an effect node. The "" placeholder fails the cast, and
			// the exception is only printed.
			AUNode eNode = (AUNode) effectNodes.objectAtIndex( index );
			AudioUnit effectUnit = myAUGraph.getNodeInfo_AudioUnit( eNode );
			
			// Keys must be Integer and values Float. Any parameters set before a bad entry keep
			// their new values.
			Enumeration e = effectParams.keys();
			while ( e.hasMoreElements() )	{
				o = e.nextElement();
				int paramNo = ((Integer)o).intValue();
				float val = ((Float) effectParams.get(o)).floatValue(); 
				effectUnit.setParameter( paramNo, 0, 0, val, 0 );	
			}
		}
		catch ( Exception e )	{
			System.out.println( "setEffectParams:" + e );
		}
	}
	/**
	 * Translate between index into document source collection and the header index for the midi events
	 * @param index
	 * @return the synth node, or null if none
	 */
	public AUNode getSynthNode( int index )	{
		
		Object o = synthNodes.objectAtIndex( index );
		
		if ( o instanceof String )
			return null;
		
		return ((AUNode) o);
	}
	public String getSourceName( AUNode synthNode )	{
		
		// This is a linear search by equals over the synth nodes. It returns "Unknown" when the
		// node is not one of ours.
		for ( int i=0; i < getCount(); i ++ )	{
			if ( synthNode.equals( synthNodes.objectAtIndex( i  ) ) )
				return getName( i );
		}
		return "Unknown";
	}
	/**
	 *  Return the table of valid (existing) current instruments for the synth node
	 * @param synthNode - AUNode
	 * @return the InstrumentTable for the node, or null if not found
	 */
	public InstrumentTable getInstrumentTable( AUNode synthNode )	{
		
		for ( int i=0; i < getCount(); i ++ )	{
			if ( synthNode.equals( synthNodes.objectAtIndex( i  ) ) )	{
				return (InstrumentTable) instruments.objectAtIndex( i );
			}
		}
		return null;
	}
	/**
	 * Show the edit window for the source's effect
	 * @param index
	 */
	public void editEffect( int index )	{
		
		// Only one effect editor is open at a time. AUEditTerminate clears the field so another
		// can be opened.
		if ( auEditController != null )	// already showing
			return;
		
		try	{
			Object o = effectNodes.objectAtIndex( index );
			// A source with no effect has nothing to edit, so the call does nothing.
			if ( ! ( o instanceof String ) )	{
				AUNode eNode = (AUNode) effectNodes.objectAtIndex( index );
				AudioUnit effectUnit = myAUGraph.getNodeInfo_AudioUnit( eNode );
				
				auEditController = new AUEditController( effectUnit, getName( index ), this );
				
				auEditController.showWindow( this );
				auEditController.loadValues();
			}
		} 
		catch ( Exception e )	{
			System.out.println( "editEffect:" + e );
		}
	}
	/**
	 * This may only be called while an editor is open, because it dereferences auEditController.
	 */
	public void AUEditTerminate()	{
		auEditController.window().orderOut( theDoc );
		theDoc.removeWindowController( auEditController );
		auEditController = null;
	}
}
