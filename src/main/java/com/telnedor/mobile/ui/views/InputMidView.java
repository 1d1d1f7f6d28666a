/*
 * Draws a round directional pad with a centre OK button from four bitmaps and turns touches on it
 * into D-pad key codes. The geometry is set for a 584-pixel square design. On the first onDraw it
 * is scaled to the real width, and the bitmaps are loaded and scaled at the same time. A touch
 * down inside the outer circle is classified as centre or one of four directions and stored as the
 * pressed key, which drawControls highlights. Lifting or cancelling clears that key and passes it
 * to the InputMidListener.
 */
package com.telnedor.mobile.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.telnedor.mobile.R;

import java.io.IOException;
import java.io.InputStream;

public class InputMidView extends View {

	private static final String TAG = InputMidView.class.getSimpleName();
	
	private Context context;
	
	private Bitmap controller_normal;
	private Bitmap controller_pressed;
	
	private Bitmap ok_normal;
	private Bitmap ok_pressed;
	
	/**
	 * Design-space values: the pad is 584 pixels wide and centred at 292. The 220-pixel OK image
	 * sits at 182 = 292 - 110, so it is centred and fills the inner radius.
	 */
	private int designWidth = 584;
	
	private int width;
	
	private int okBaseSize =220;
	
	private int centerX = 292;
	private int centerY = 292;
	
	private int outerRadius = 292;
	private int innerRadius = 110;
	
	private int ok_marginLeft = 182;
	private int ok_marginTop = 182;
	
	private float desity = 1;
	
	//初始化缩放参数
	private boolean isInit = false;
	
	//当前指令
	private int currentKeyCode = -1;
	
	public InputMidView(Context context) {
		super(context);
		this.context = context;
	}

	public InputMidView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * The switch reads the previous currentKeyCode, not the argument. A key therefore reaches the
	 * listener only when the next call replaces it: a down on UP reports nothing if the pad was
	 * idle, and the following call with -1 reports UP.
	 */
	private void dispatchCommand(int keyCode){
		Log.d(TAG, "keyCode = " + keyCode);
		if(listener != null){
			switch(currentKeyCode){
			case KeyEvent.KEYCODE_DPAD_LEFT:
				listener.onClick(KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				listener.onClick(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				listener.onClick(KeyEvent.KEYCODE_DPAD_UP);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				listener.onClick(KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				listener.onClick(KeyEvent.KEYCODE_DPAD_CENTER);
				break;
			}
		}
		
		currentKeyCode = keyCode;
	}
	
	/**
	 * currentKeyCode == -1 means nothing is pressed.
	 */
	private void drawControls(Canvas canvas){
		switch(currentKeyCode){
		case -1:
			//未选中状态
			canvas.drawBitmap(controller_normal, 0, 0, null);
			canvas.drawBitmap(ok_normal, ok_marginLeft, ok_marginTop, null);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			//上选中状态
			drawViewByRotate(canvas, 180);
			//普通Ok
			canvas.drawBitmap(ok_normal, ok_marginLeft, ok_marginTop, null);
			break;
			
		case KeyEvent.KEYCODE_DPAD_DOWN:
			//下选中状态
			drawViewByRotate(canvas, 0);
			//普通Ok
			canvas.drawBitmap(ok_normal, ok_marginLeft, ok_marginTop, null);
			break;
			
		case KeyEvent.KEYCODE_DPAD_LEFT:
			//左选中状态
			drawViewByRotate(canvas, 90);
			//普通Ok
			canvas.drawBitmap(ok_normal, ok_marginLeft, ok_marginTop, null);
			break;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			//右选中状态
			drawViewByRotate(canvas, 270);
			//普通Ok
			canvas.drawBitmap(ok_normal, ok_marginLeft, ok_marginTop, null);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			//Ok选中状态
			canvas.drawBitmap(controller_normal, 0, 0, null);
			//按下的Ok
			canvas.drawBitmap(ok_pressed, ok_marginLeft, ok_marginTop, null);
			break;
		}
	}
	
	/**
	 * controller_pressed is drawn unrotated for DOWN, and clockwise turns of 90, 180 and 270
	 * degrees move the highlight to left, up and right. save and restore keep the rotation off the
	 * OK bitmap drawn next.
	 */
	private void drawViewByRotate(Canvas canvas,int rotateInt){
		//普通底圈
		canvas.drawBitmap(controller_normal, 0, 0, null);
		canvas.save();
		canvas.rotate(rotateInt, centerX, centerY);
		//选中方向
		canvas.drawBitmap(controller_pressed, 0, 0, null);
		canvas.restore();
	}
	
	/**
	 * Scales the fields in place, so it must run only once, which isInit ensures. With a width of
	 * 1080, desity is about 1.849, the centre becomes 540, the inner radius 203 and the OK margins
	 * 336. Only the width is read, so the pad is treated as square.
	 */
	private void initScale(){
		this.width = getWidth();
	
		desity = width*1.0f/designWidth;

		centerX = (int) (centerX*desity);
		centerY = (int) (centerY*desity);
		
		outerRadius = (int) (outerRadius*desity);
		innerRadius = (int) (innerRadius*desity);
		
		ok_marginLeft = (int) (ok_marginLeft*desity);
		ok_marginTop = (int) (ok_marginTop*desity);
		initBitmaps();
		isInit = true;
	}
	
	private void initBitmaps(){
		if(width == designWidth){
			controller_normal = BitmapHelper.initBitmap(context, R.drawable.controller_round);
			controller_pressed = BitmapHelper.initBitmap(context, R.drawable.controller_round_bg_pressed);
			ok_normal = BitmapHelper.initBitmap(context, R.drawable.controller_ok);
			ok_pressed = BitmapHelper.initBitmap(context, R.drawable.controller_ok_pressed);
		}else{
			// At the same width of 1080 the OK images become 406 pixels square, while the rings
			// are scaled to the full width.
			int okSize = (int) (okBaseSize*desity);
			
			Bitmap tempBmp = BitmapHelper.initBitmap(context, R.drawable.controller_round);
			controller_normal = Bitmap.createScaledBitmap(tempBmp, width, width, true);
			tempBmp = BitmapHelper.initBitmap(context, R.drawable.controller_round_bg_pressed);
			controller_pressed = Bitmap.createScaledBitmap(tempBmp, width, width, true);
			tempBmp = BitmapHelper.initBitmap(context, R.drawable.controller_ok);
			ok_normal = Bitmap.createScaledBitmap(tempBmp, okSize, okSize, true);
			tempBmp = BitmapHelper.initBitmap(context, R.drawable.controller_ok_pressed);
			ok_pressed = Bitmap.createScaledBitmap(tempBmp, okSize, okSize, true);
		}
	}
	
	/**清理Bitmap占用资源**/
	public void bitmapGc(){
		// Each bitmap is recycled only if it is present and not yet recycled, so repeated calls
		// are harmless.
		if(controller_normal != null && !controller_normal.isRecycled()){
			controller_normal.recycle();
			controller_normal = null;
		}
		if(controller_pressed != null && !controller_pressed.isRecycled()){
			controller_pressed.recycle();
			controller_pressed = null;
		}
		
		if(ok_normal != null && !ok_normal.isRecycled()){
			ok_normal.recycle();
			ok_normal = null;
		}
		if(ok_pressed != null && !ok_pressed.isRecycled()){
			ok_pressed.recycle();
			ok_pressed = null;
		}
		System.gc();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Deferred to the first draw because getWidth is zero until layout. Drawing then uses
		// anti-aliasing and bitmap filtering for the scaled and rotated images.
		if(!isInit){
			initScale();
		}
		//抗锯齿
	    canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//绘制元素
		drawControls(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "event.getAction() = " + event.getAction());
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// Offsets from the scaled centre, compared as squared distances with squared radii. At
			// width 1080, a touch at (540, 200) gives x 0 and y -340. The squared distance 115600
			// lies between 203² and 540², and the up branch matches.
			int x = (int) (event.getX() - centerX);
			int y = (int) (event.getY() - centerY);
			
			Log.d(TAG, "x= " + x + ", y = " + y);
			
			if(x*x + y*y < outerRadius*outerRadius){
				//外圈
				if(x*x + y*y < innerRadius*innerRadius){
					dispatchCommand(KeyEvent.KEYCODE_DPAD_CENTER);
					invalidate();
				}else if(x<0 && x<y && Math.abs(x)>y){
					//左
					dispatchCommand(KeyEvent.KEYCODE_DPAD_LEFT);
					invalidate();
				}else if(y<0 && x<=-y){
					//上
					dispatchCommand(KeyEvent.KEYCODE_DPAD_UP);
					invalidate();
				}else if(x>0 && x>Math.abs(y)){
					//右
					dispatchCommand(KeyEvent.KEYCODE_DPAD_RIGHT);
					invalidate();
				}else if(y>0 && Math.abs(x)<y){
					//下
					dispatchCommand(KeyEvent.KEYCODE_DPAD_DOWN);
					invalidate();
				}
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			dispatchCommand(-1);
			invalidate();
		}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
			dispatchCommand(-1);
			invalidate();
		}
		
		// Always consuming the event keeps up and cancel events coming. Moves are ignored, so the
		// key chosen at touch down stays pressed until release.
		return true;
	}
	
	private InputMidListener listener = null;
	public void setOnClickListener(InputMidListener listener){
		this.listener = listener;
	}
	
	
	public static interface InputMidListener{
		/**
		 * @param keyCode KeyEvent.KEYCODE_DPAD_LEFT;KeyEvent.KEYCODE_DPAD_RIGHT;
		 * KeyEvent.KEYCODE_DPAD_UP;KeyEvent.KEYCODE_DPAD_DOWN;
		 * KeyEvent.KEYCODE_DPAD_CENTER
		 */ 
		public void onClick(int keyCode);
	}
	
	public static class BitmapHelper {

		/**
		 * Decodes the raw resource bytes at full size with no density scaling, and the width ==
		 * designWidth branch uses these bitmaps as decoded. The stream is closed after decoding.
		 */
		public  static Bitmap initBitmap(Context context,int resId) {
			InputStream is = context.getResources().openRawResource(resId);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		
	}

	
}
