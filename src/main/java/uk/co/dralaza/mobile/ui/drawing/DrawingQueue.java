/*
 * Buffers drawing events for a consumer while keeping a history of every enqueued item for export
 * and undo. enqueue appends to both the pending queue and the history, and each MOUSE_UP pushes
 * its history index onto a stack, so completed strokes end at recorded indexes. dequeue takes from
 * the front of the queue, getLines serialises the history, and undoLastOperation trims the last
 * completed stroke from the history and empties the queue.
 */
package uk.co.dralaza.mobile.ui.drawing;

import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.collections.Vector;

public class DrawingQueue
{
   private volatile Vector processedItems;
   private volatile Vector queue;
   private volatile Stack processedItemsIndex;
   
   public DrawingQueue()
   {
      this.processedItems = new Vector();
      this.queue = new Vector();
      this.processedItemsIndex = new Stack();
   }

   public synchronized void clear()
   {
      this.queue.removeAllElements();
      this.processedItems.removeAllElements();
      this.processedItemsIndex.removeAllElements();
   }

   public synchronized int count()
   {
      return this.queue.size();
   }

   public synchronized DrawingItem dequeue()
   {
      DrawingItem item = (DrawingItem)this.queue.elementAt(0);

      this.queue.removeElementAt(0);

      return item;
   }

   public synchronized void enqueue(DrawingItem item)
   {
      this.queue.addElement(item);
      this.processedItems.addElement(item);
      
      if (item.Type == DrawingItem.MOUSE_UP)
      {
         this.processedItemsIndex.push(new Integer(this.processedItems.size() - 1));
      }
   }

   public String getLines()
   {
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < this.processedItems.size(); ++i)
      {
         DrawingItem item = (DrawingItem)this.processedItems.elementAt(i);

         // A MOUSE_UP point ends its stroke with ':' and others with ';', e.g. down(1,2) then
         // up(3,4) gives "1,2;3,4:" before the final separator is cut.
         buf.append(item.X + "," + item.Y + ((item.Type == DrawingItem.MOUSE_UP) ? ":" : ";"));
      }

      String val = buf.toString();
      if (val.length() > 0)
      {
         val = val.substring(0, val.length() - 1);
      }

      return val;
   }
   
   public Vector getProcessedItems()
   {
      return this.processedItems;
   }

   public synchronized void undoLastOperation()
   {
      if (this.processedItemsIndex.size() < 1)
      {
         return;
      }
      
      int from = ((Integer)this.processedItemsIndex.pop()).intValue();
      int to = 0;
      
      if (this.processedItemsIndex.size() > 0)
      {
         to = ((Integer)this.processedItemsIndex.peek()).intValue() + 1;
      }      
      
      // Removes from the last MOUSE_UP index back to just after the previous one, descending so
      // indexes stay valid; e.g. stack [2,5] removes items 5, 4 and 3.
      for (int i = from ; i >= to; --i)
      {
         this.processedItems.removeElementAt(i);
      }
      
      this.queue.removeAllElements();
   }
}
