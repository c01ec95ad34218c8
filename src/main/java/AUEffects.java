/*
 * Collects the installed effect audio units once, at construction, by walking the component search
 * from the first match to the last. Effects are then found by name, either to report an effect
 * number or to add a node for them to the AUGraph passed in. Effect numbers are 1-based because 0
 * is kept for "None" and for names that are not found, which is why getEffect subtracts one.
 */
import com.apple.audio.toolbox.AUGraph;
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.units.AUComponent;
import com.apple.cocoa.foundation.NSCoding;
import com.apple.component.ComponentDescription;

import java.util.Vector;

public class AUEffects implements NSCoding {

   private Vector effects = null;
   private AUGraph myAUGraph = null;
   
   
   public AUEffects(AUGraph graph) {
       myAUGraph = graph;
       effects = new Vector();
       
       // Component type 'aunt', subtype 'efct'
       ComponentDescription cd = new ComponentDescription(
                1635085940, 1701208948,
                0, 0, 0);
       
       AUComponent currentAUComponent = AUComponent.findAU(cd);
       
      
       // findNextAU yields null after the last match, ending the loop; with no effects installed
       // the list stays empty.
       while (currentAUComponent != null) {
          ComponentDescription info = currentAUComponent.getInfo();
          
          effects.addElement(info);
          
          currentAUComponent = currentAUComponent.findNextAU(cd);
      }
   }
   
   public int getEffectCount() {
       return effects.size();
   }
   
   public ComponentDescription getEffect(int index) {
       // Index 1 is the first effect; an index of 0 falls outside the list.
       return (ComponentDescription) effects.elementAt(index-1);
   }
   
   public int getEffectNo(String effectName) {   

       if(effectName.equals("None")) return 0;
       
       for(int i=0; i<getEffectCount(); i++) {
           ComponentDescription cd = getEffect(i+1);
           // The name is read by searching again for the stored description, so the first
           // component matching it supplies the name.
           AUComponent currentAUComponent = AUComponent.findAU(cd);
           
           if(currentAUComponent.getInfo().getName().equals(effectName)) {
               return i+1;
           }
       }
       
       return 0;
   }
   
   public AUNode createEffect(String effectName) {   

       for(int i=0; i<getEffectCount(); i++) {
           ComponentDescription cd = getEffect(i+1);
           AUComponent currentAUComponent = AUComponent.findAU(cd);
           
           if(currentAUComponent.getInfo().getName().equals(effectName)) {
               try {
                   // Adds a new node to the graph; the method returns null when no effect has this
                   // name or newNode throws.
                   return myAUGraph.newNode(cd);
               } catch (Exception e) {
                   System.out.println("createEffect:"+e);
                   return null;
               }
           }
       }
       
       return null;
   }   
}
