/*
 * A circular volume knob: the dial bitmap is drawn rotated by deta_degree, and twelve lamp bitmaps
 * around it light up in proportion to that angle. Dragging outside the inner area turns the dial
 * by the change in the finger's angle about the centre, then recomputes the lit lamp count and a
 * volume that goes to the OnVolumeChangeListener. setCurrVolume works the other way, turning a
 * volume into an angle without calling the listener. The centre and radius used by touch handling
 * are set in onDraw, so drags rely on the view having been drawn at least once.
 */
package com.belranor.slice.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belranor.slice.dsp.Profile;
import com.belranor.slice.ui.MainActivity;
import com.belranor.slice.utils.ImageUtils;
import com.feelert.slice.R;

public class VolumeControlView extends View {

    private String TAG = VolumeControlView.class.getSimpleName();

    private Paint paint = new Paint(); // 用于背景的定义

    private int lightIndex = 0;//当前亮灯个数

    private int mImageCount = 12;
    /**
     * Angle of the first lamp; each next lamp is placed angleDelay further clockwise.
     */
    private float mStartAngle = 135f;

    /**
     * With a start of 135 this is 360 - 90 + 5 = 275 degrees of travel, the sweep for all lamps
     * lit and full volume.
     */
    private float totalAngle = 360f-(mStartAngle-90)*2+5f;
    /**
     * 275 / 11 = 25 degrees between neighbouring lamps, so the first and twelfth lamps are 275
     * degrees apart.
     */
    private float angleDelay = totalAngle/(mImageCount-1);  //亮灯所占用的角度

    /**
     * Set in onDraw to a quarter of the dial's diagonal; lamps are pivoted on it, and drags closer
     * than half of it to the centre are ignored.
     */
    private float mRadius ;  //转盘的半径

    private float center_x ;  // 转盘中心坐标x
    private float center_y ;  // 转盘中心坐标y

    private Matrix centerMatrix = new Matrix();//控制图片旋转的矩阵

    private Matrix imageMatrix = new Matrix();

    private boolean isUp = false;//是否单击

    private float down_x ; // 手指触摸位的坐标x
    private float down_y ; // 手指触摸位的坐标y

    private float target_x ; // 移动目标位的坐标x
    private float target_y ; // 移动目标位的坐标y
    /**
     * Finger angle at the last touch event handled, in detaDegree's clockwise 0–360 measure.
     */
    private float current_degree ; // 当前位置的角度
    /**
     * Dial rotation built up from drag steps or set by setCurrVolume; a drag step that would take
     * it below 0 or above totalAngle + 10 is undone.
     */
    private float deta_degree ; //手指滑过的角度

    private double maxWidth ;// 对角线的长度,因为图片是要能支持任意角度的旋转的

    private boolean isTouch = false;//是否是触摸模式  触摸时，暂时不接收系统改变指令

    private int soundType;
    private int volume;

    //一级音量的角度单位，总共40级
    private float mainAngle = totalAngle/Profile.MAIN_MAX_VOLUME;
    //二级音量的角度单位，总共24级
    private float subAngle = totalAngle/Profile.SUB_MAX_VOLUME;

    private float offset;// 小点相对于背景图像的偏移量
    private Bitmap rotateBitmap;//转盘的背景图
    private Bitmap imageOff ;// 熄灭的灯
    private Bitmap imageOn ;// 亮着的灯

    /**
     * Either rotateBitmap itself or a scaled copy of it made for the current frame in onDraw.
     */
    private Bitmap tempBitmap;

    private int imageWidth ,imageHeight ;
    private int showPicWidth;

    private OnVolumeChangeListener onVolumeChangeListener;

    /**
     * All three bitmaps are decoded before initSize, which reads the dial bitmap's width.
     */
    public VolumeControlView(Context context,AttributeSet attrs) {
        super(context,attrs);

        rotateBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.nob_image);
        imageOff = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_light_off);
        imageOn = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_light_on);

        initSize();

        postInvalidate();

    }

    public void setOnVolumeChangeListener(OnVolumeChangeListener onVolumeChangeListener) {
        this.onVolumeChangeListener = onVolumeChangeListener;
    }

    /**
     * 初始化将宽高赋给单独转盘的宽高，以后通过宽高属性获取转盘的宽高
     */
    private void initSize(){
        offset = getResources().getDimensionPixelSize(R.dimen.small_pic_offset);
        // The dial bitmap is treated as square, so its width serves for both sides.
        imageWidth = imageHeight = rotateBitmap.getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        int width;
        int height;
        // When both sides are exact the view becomes a square of the smaller one, e.g. 300 x 400
        // gives 300 x 300.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
           width = height = Math.min(widthSize,heightSize);
        } else {
            // Otherwise the suggested minimum is used, falling back to the dial bitmap's width
            // when that is 0.
            width = getSuggestedMinimumWidth();
            //如果未设置背景图片，则设置为自己手动定义的大小。
            width = width == 0 ? imageWidth : width;

            height = getSuggestedMinimumHeight();
            height = height == 0 ? imageHeight : height;


        }

        setMeasuredDimension(width,height);

        // Room left for the dial once the lamp offset is taken from both sides; onDraw shrinks the
        // dial to fit it.
        showPicWidth = width - (int) (offset * 2);

    }


    @Override
    protected void onDraw(Canvas canvas) {

        // A dial wider than the room is scaled to showPicWidth minus 10, and that scaled copy is
        // made again on every draw.
        int width = imageWidth;
        if(imageWidth>showPicWidth){
            width = showPicWidth-10;
            tempBitmap = ImageUtils.createScaledBitmap(rotateBitmap,width,width);
        }else{
            tempBitmap = rotateBitmap;
            imageWidth = imageHeight = rotateBitmap.getWidth();
        }

        // Diagonal of the square dial. Width 200 gives about 282.8, a centre at 141.4 and mRadius
        // 70.7; centring on half the diagonal leaves room for the corners at any rotation.
        maxWidth = Math.sqrt(width * width * 2);
        center_x = center_y = (float)(maxWidth/2);

        mRadius = center_x/2;

        paint.setAntiAlias(true);

        // These calls build translate, rotate, translate back: the bitmap turns about its own
        // centre by deta_degree, and postTranslate then moves that centre to (center_x, center_y).
        centerMatrix.setTranslate(width/2,width/2);
        centerMatrix.preRotate(deta_degree);  //根据手指滑动的角度，旋转图片。
        centerMatrix.preTranslate(-width/2,-width/2);
        centerMatrix.postTranslate(center_x-width/2,center_y-width/2);

        // 抗锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

        canvas.drawBitmap(tempBitmap, centerMatrix,paint);//画背景

        drawSmallImage(canvas);//画灯

        super.onDraw(canvas);

    }

    /**
     * 画小灯
     * @param canvas
     */
    private void drawSmallImage(Canvas canvas) {
        imageMatrix.setTranslate(center_x,center_y);
        float startAngle = mStartAngle;

        for(int i=0;i<mImageCount;i++){
            // The sweep passes 360 at the tenth lamp, which is drawn at 0; the last two follow at
            // 25 and 50.
            startAngle = startAngle % 360;

            // Each lamp is rotated about a pivot at mRadius + offset and then shifted by mRadius -
            // offset; the first lamp, at 135 degrees, gets a -93 degree rotation.
            imageMatrix.setRotate(startAngle-228,mRadius+offset,mRadius+offset);
            imageMatrix.postTranslate(mRadius-offset,mRadius-offset);

            // Lamps with an index below lightIndex are lit, and a lightIndex of 0 leaves all
            // twelve off.
            if(lightIndex==0){
                //默认引索为0时灯灭
                canvas.drawBitmap(imageOff,imageMatrix,paint);
            }else{
                if(i<lightIndex){
                    canvas.drawBitmap(imageOn,imageMatrix,paint);//显示亮灯
                }else{
                    canvas.drawBitmap(imageOff,imageMatrix,paint);//显示灭灯
                }
            }
            startAngle += angleDelay;//角度累积
        }
    }

    /**
     * 计算当前应该亮灯的个数
     */
    private void calculateLightIndex() {
        // Lamps covered by the rotation, rounded to the nearest whole lamp: 130 / 25 = 5.2 gives
        // 5.
        lightIndex = Math.round(deta_degree/angleDelay);
        // Within 2 degrees of 275 the count snaps to all 12 lamps, and at 2 degrees or less it
        // snaps to none.
        if(deta_degree + 2 >= totalAngle){
            lightIndex = mImageCount;
        }if(deta_degree - 2 <= 0){
            lightIndex = 0;
        }
    }

    /**
     * 计算当前对应的音量大小并回调改变音量
     */
    private void calculateVolume() {
        // Type 1 has 0–40 steps and every other type has 0–24; results are clamped to those
        // ranges. The 5 degrees that setCurrVolume adds to a non-zero volume are taken off first.
        if (soundType == MainActivity.SOUND_TYPE_MAIN) {
            // Below 5 degrees the quotient is negative, and the lower clamp then lifts it.
            volume = Math.round((deta_degree-5)/mainAngle);
            volume =volume>Profile.MAIN_MAX_VOLUME ? Profile.MAIN_MAX_VOLUME : volume;
            volume =volume<Profile.MAIN_MIN_VOLUME ? Profile.MAIN_MIN_VOLUME :volume;
        }else{
            volume = Math.round((deta_degree-5)/subAngle);
            volume =volume>Profile.SUB_MAX_VOLUME ? Profile.SUB_MAX_VOLUME : volume;
            volume =volume<Profile.SUB_MIN_VOLUME ?  Profile.SUB_MIN_VOLUME :volume;
        }

        // Only drags reach this call; setCurrVolume does not notify, so a volume set from outside
        // is not echoed back.
        if(onVolumeChangeListener!=null)
            onVolumeChangeListener.onVolumeChange(soundType,volume);

    }


    /**
     * Inverse of calculateVolume: volume v becomes v * step + 5, and (v * step + 5 - 5) / step
     * gives v back. The stored soundType decides which step later drags use.
     */
    public void setCurrVolume(int soundType,int volume){
        this.soundType = soundType;
        this.volume = volume;

        if (soundType == MainActivity.SOUND_TYPE_MAIN) {
            deta_degree = volume*mainAngle   + (volume ==0 ? 0 : 5); //角度 = 种类因子*音量大小
        }else
            deta_degree = volume*subAngle  + (volume ==0 ? 0 : 5);

        calculateLightIndex();
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 如果是按下
                down_x = event.getX();                      //触摸位坐标x
                down_y = event.getY();                      //触摸位坐标y
                // Only the start angle is taken here; the dial turns on the following moves.
                current_degree = detaDegree(center_x, center_y, down_x, down_y);     // 得到当前的角度
                break;
            case MotionEvent.ACTION_MOVE: // 如果是移动，则判断当前是在画圆环还是移动
                target_x = event.getX();                    //移动位坐标x
                target_y = event.getY();

                down_x = target_x;                      //触摸位坐标x
                down_y = target_y;                      //触摸位坐标y

                double distance = detaDistance(center_x, center_y, target_x, target_y); // 当前距离，判断是否在图片上
                // A move this close to the centre is dropped without updating current_degree, so
                // the next move outside is measured from the last angle taken.
                if (distance < (mRadius/2)) { // 如果是在图片上方,不做处理
                    return true;
                } else { // 否则画背景圆环

                    float degree = detaDegree(center_x, center_y, target_x, target_y);//移动点相对于圆心的角度
                    // Change since the last move handled; going from 100 to 110 degrees turns the
                    // dial 10 degrees clockwise.
                    float degN = degree - current_degree;//目标角度与起始角度之间的差

                    current_degree = degree;
                    deta_degree = deta_degree+ degN;

                    //如果头尾点大于设置最大音量对应的角度，也不处理
                    if((deta_degree)<0 || deta_degree>(totalAngle+10))
                    {
                        // Out of range means below 0 or above 285: the step is undone and nothing
                        // is redrawn, but current_degree keeps the new angle.
                        deta_degree = deta_degree - degN;
                        break;
                    }

                    calculateLightIndex();//根据滑动的角度，计算当前应该 亮灯的个数

                    calculateVolume();//根据滑动的角度，计算当前应该音量对应的大小

                    postInvalidate();
                }
                break;

            default:
                break;
        }

        // The event is always consumed, so the view goes on getting the moves of the same gesture.
        return true;
    }


    /**
     * 计算目标点相对于圆心的角度
     * @param src_x 圆心的横坐标
     * @param src_y 圆心的纵坐标
     * @param target_x 目标点的横坐标
     * @param target_y 目标点的纵坐标
     * @return 返回目标点相对于圆心的角度
     */
    float detaDegree(float src_x, float src_y, float target_x, float target_y) {

        // Angles grow clockwise on screen because y points down: straight right is 0, straight
        // below is 90, and dx 1 with dy -1 gives 2π - π/4, which is 315.
        float detaX = target_x - src_x; // 首先求出到圆心的X轴距离和Y轴距离
        float detaY = target_y - src_y;
        double detaDegree = 0;
        if (detaX != 0) { // 如果不等于0
            // 求出正切
            float tanD = Math.abs(detaY / detaX);
            //求出角度
            if (detaX > 0) {
                if (detaY >= 0) { // 在第四象限
                    detaDegree = Math.atan(tanD);
                } else { // 在第一象限
                    detaDegree = 2 * Math.PI - Math.atan(tanD);
                }
            } else {
                if (detaY >= 0) { // 在第三象限
                    detaDegree = Math.PI - Math.atan(tanD);
                } else { // 在第二象限
                    detaDegree = Math.PI + Math.atan(tanD);
                }
            }
        } else { // 如果当前指点在圆心上下


            // On the vertical line through the centre, a point below gives 90, while a point above
            // or the centre itself gives -90 rather than 270.
            if (detaY > 0) {
                detaDegree = 0.5 * Math.PI;
            } else {
                detaDegree = -0.5 * Math.PI;
            }
        }
        return (float) (180 * detaDegree / Math.PI); // 由弧度转换为角度值
    }


    /**
     * 计算目标点相对于圆心的距离
     * @param src_x 圆心的横坐标
     * @param src_y 圆心的纵坐标
     * @param target_x 目标点的横坐标
     * @param target_y 目标点的纵坐标
     * @return 返回目标点相对于圆心的距离
     */
    double detaDistance(float src_x, float src_y, float target_x, float target_y) {
        // Straight-line distance from the centre, which onTouchEvent compares with mRadius / 2.
        double distance = Math.sqrt((src_x - target_x) * (src_x - target_x)
                + (src_y - target_y) * (src_y - target_y));
        return Math.abs(distance);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dial bitmap released at detach is decoded again when the view comes back.
        if(rotateBitmap==null){
            rotateBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.nob_image);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the dial bitmap is released, and onAttachedToWindow decodes it again; the lamp
        // bitmaps are kept.
        if(rotateBitmap!=null){
            rotateBitmap.recycle();
            rotateBitmap = null;
        }
    }

    /**
     * Receives the stored soundType and the clamped volume worked out during a drag.
     */
    public interface OnVolumeChangeListener {
        void onVolumeChange(int type, int volume);
    }
}
