/*
 * Tag object a stacked time child carries, holding its adapter position.
 */
package com.brivivik.whs.views.guide.stacked;

public class StackedTimeTagData
{
   private int _position;

   public int getPosition()
   {
      return _position;
   }

   public void setPosition(int position)
   {
      _position = position;
   }
}
