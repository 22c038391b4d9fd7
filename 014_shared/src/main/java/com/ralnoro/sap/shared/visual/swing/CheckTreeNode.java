package com.ralnoro.sap.shared.visual.swing;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class CheckTreeNode extends DefaultMutableTreeNode  {

   private boolean selected;
   private boolean propagate;
   private boolean partial=false;
   private boolean enabled = true;

   public CheckTreeNode(Object obj) {
       this(obj, true, true);
   }

   public CheckTreeNode(Object obj, boolean is_selected) {
       this(obj, is_selected, true);
   }

   /**
    * With propagate false, setSelected changes only this node. Children and ancestors stay as they
    * are.
    */
   public CheckTreeNode(Object obj, boolean is_selected, boolean propagate) {
       super(obj);
       this.selected = is_selected;
       this.propagate = propagate;
   }

   public boolean isSelected() {
       return selected;
   }

   public boolean isPartial() {
       return partial;
   }

   public void setPartial(boolean b) {
       partial = b;
   }

   /**
    * The value is pushed to every descendant, whatever their own propagate flag.
    */
   public void setEnabled(boolean enable) {
       enabled = enable;
       propagateEnabled(enable);
   }

   public boolean isEnabled() {
       return enabled;
   }

   public void setSelected(boolean is_selected) {
       this.selected = is_selected;
       // If propagate is specified, use the propagate funtion to propagate the change to all child nodes
       if (this.propagate) {
           propagateSelected(is_selected);
       }
   }

   public void setSelectedSpecific(boolean is_selected) {
       this.selected = is_selected;            // sets only this node, without propagating to the children
   }

   // This will propagate the selected value down to all of its children, then update
   // the selected and partial state of the ancestors.
   public void propagateSelected(boolean is_selected) {
      // Every child must be a CheckTreeNode or the cast throws ClassCastException.
      Enumeration enumeration = children();

      while (enumeration.hasMoreElements()) {

         CheckTreeNode node = (CheckTreeNode) enumeration.nextElement();
         node.setSelected(is_selected);
      }
      // The walk up stops at the root, whose parent is null.
      propagateSelectionToParentNode((CheckTreeNode) this.parent);
   }


   // Check if the parent node must change its display value because of the 
   // change from the child node
   private void propagateSelectionToParentNode(CheckTreeNode node) {
       if (null != node) {
           int childCount = node.getChildCount();
           boolean allblank = true;           // assume all child nodes are not selected (checked)
           boolean allchecked = true;         // assume all checked
           for (int i=0 ; i<childCount ; i++) {
               CheckTreeNode tmpNode = (CheckTreeNode)node.getChildAt(i);
               if (tmpNode.isSelected())
                   allblank = false;
               if (!tmpNode.isSelected() || tmpNode.partial)
                   allchecked = false;
           }
           if (allblank)
               node.setSelectedSpecific(false);
           else                               // if any nodes checked, then "setSelected" on parent
               node.setSelectedSpecific(true);

          // "partial" means that some nodes are checked and some are not.  When this is true,
          // we have to show the "partial" checkmark, so the partial flag is set on the parent.
           if (!allblank & !allchecked)
               node.setPartial(true);
           else
               node.setPartial(false);

          // When this node changes its value, the parent needs to recheck its
          // siblings to see if it too needs to change.
           propagateSelectionToParentNode((CheckTreeNode) node.parent);
       }
   }

   public void propagateEnabled(boolean enabled) {
      Enumeration enumeration = children();

      while (enumeration.hasMoreElements()) {
         CheckTreeNode node = (CheckTreeNode) enumeration.nextElement();
         node.setEnabled(enabled);
      }
   }


   public void setUserObject(Object obj) {
       // Setting the node as its own user object is silently ignored.
       if (obj == this)
           return;
       super.setUserObject(obj);
   }

}
