/*
 * Builds a partial-color editor: the photo is shown in grayscale except inside a movable window
 * shape, where its full color shows through. windowPath turns the position, scale, aspect, corner
 * and shape settings into a Path in the bitmap's own pixel coordinates. drawEffect paints with
 * that path, both on the preview Canvas and, through the same path, in the save call.
 * CreativeEditScreen owns the picked uri and a session counter, while CreativeEditor loads the
 * photo, holds the edit state and switches between the editing layout and a full-screen saving
 * overlay. Edits made through the controls call markEdited, which clears the saved result and so
 * turns the unsaved-changes guard on back again.
 */
package com.jalvozo.studio.creative

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.StudioSlider
import com.jalvozo.studio.ui.StudioToolbar
import com.jalvozo.studio.watermark.photo.SavedPhoto
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Works in bitmap pixels: x and y are fractions of w and h, and base is scale times the shorter
 * side. For Rectangle and Rounded the sqrt split keeps rw/rh equal to aspect and rw*rh equal to
 * base squared. For example, on 4000x3000 with scale 0.65 and aspect 0.75, base is 1950, rw is
 * about 1689 and rh about 2252. Every other shape ignores aspect and uses a base-by-base square.
 */
private fun windowPath(w:Float,h:Float,x:Float,y:Float,scale:Float,aspect:Float,round:Float,shape:WindowShape):Path{val base=minOf(w,h)*scale;val rw=if(shape==WindowShape.Rectangle||shape==WindowShape.Rounded)sqrt(aspect)*base else base;val rh=if(shape==WindowShape.Rectangle||shape==WindowShape.Rounded)base/sqrt(aspect) else base;val cx=w*x;val cy=h*y;val r=RectF(cx-rw/2,cy-rh/2,cx+rw/2,cy+rh/2);val path=Path()
// Rounded corners use a radius of min(rw,rh)*round/2, so round 0.25 on the example gives about 211
// px. The heart's control points reach 15% of the width and 20% of the height past r, so it can
// spill outside the rectangle. The star alternates between an outer radius of base/2 and an inner
// radius of 0.45 of that, across 10 vertices 36° apart, starting at the top.
when(shape){WindowShape.Circle->path.addOval(r,Path.Direction.CW);WindowShape.Rectangle->path.addRect(r,Path.Direction.CW);WindowShape.Rounded->path.addRoundRect(r,minOf(rw,rh)*round/2,minOf(rw,rh)*round/2,Path.Direction.CW);WindowShape.Diamond->{path.moveTo(cx,r.top);path.lineTo(r.right,cy);path.lineTo(cx,r.bottom);path.lineTo(r.left,cy);path.close()};WindowShape.Heart->{path.moveTo(cx,r.bottom);path.cubicTo(r.left-rw*0.15f,cy,r.left,r.top-rh*0.2f,cx,r.top+rh*0.22f);path.cubicTo(r.right,r.top-rh*0.2f,r.right+rw*0.15f,cy,cx,r.bottom);path.close()};WindowShape.Star->{for(i in 0 until 10){val a=-Math.PI/2+i*Math.PI/5;val d=base/2*if(i%2==0)1f else 0.45f;val x=(cx+cos(a)*d).toFloat();val y=(cy+sin(a)*d).toFloat();if(i==0)path.moveTo(x,y)else path.lineTo(x,y)};path.close()}}
return path}

/**
 * Draws the whole photo desaturated first, then clips to path and redraws it unfiltered, so only
 * the window keeps its color. The bitmap is drawn at 0,0, so path must be in the bitmap's pixel
 * coordinates. save and restoreToCount keep the clip from leaking into later drawing on the same
 * canvas. With original set, only the plain photo is drawn.
 */
fun drawEffect(canvas:android.graphics.Canvas,photo:Bitmap,path:Path,original:Boolean=false){val paint=Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG);if(!original){paint.colorFilter=ColorMatrixColorFilter(ColorMatrix().apply{setSaturation(0f)})};canvas.drawBitmap(photo,0f,0f,paint);if(!original){val count=canvas.save();canvas.clipPath(path);paint.colorFilter=null;canvas.drawBitmap(photo,0f,0f,paint);canvas.restoreToCount(count)}}

@Composable fun CreativeEditScreen(uri:String,onBack:()->Unit,onSign:(Uri)->Unit){
 // Keyed on the incoming uri, this holds the photo currently being edited and survives
 // configuration changes. A picker result replaces it.
 val current=rememberSaveable(uri){mutableStateOf(uri)}
 var session by rememberSaveable{mutableIntStateOf(0)}
 // A cancelled pick gives null and changes nothing. A new photo also bumps session, which forces
 // the key block below to rebuild.
 val picker=rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()){selected->if(selected!=null){current.value=selected.toString();session++}}
 //每次重新选图都以新的会话重建编辑器
 key(session){CreativeEditor(current.value,onBack,onSign){picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))}}
}

/**
 * The window settings use rememberSaveable keyed on uri, so they survive rotation and reset for a
 * new photo. The bitmap, saving flags and saved result use plain remember and are not restored
 * after recreation.
 */
@Composable private fun CreativeEditor(uri:String,onBack:()->Unit,onSign:(Uri)->Unit,onAgain:()->Unit){
 val context=LocalContext.current;val scope=rememberCoroutineScope()
 var photo by remember(uri){mutableStateOf<Bitmap?>(null)}
 // Several values keep their MutableState holders as well as delegated vars. The holders go to
 // handleTransformGestures and saveCreativeEdit, so those calls read and write the same state this
 // screen renders.
 var loading by remember{mutableStateOf(false)};val savingState=remember{mutableStateOf(false)};var saving by savingState;var error by remember{mutableStateOf<String?>(null)};val savedState=remember{mutableStateOf<SavedPhoto?>(null)};var saved by savedState
 var showSaving by remember{mutableStateOf(false)};val saveProgressState=remember{mutableFloatStateOf(0f)};var saveProgress by saveProgressState;val saveStageState=remember{mutableStateOf("正在读取原图")};var saveStage by saveStageState
 val xState=rememberSaveable(uri){mutableFloatStateOf(0.5f)};var x by xState;val yState=rememberSaveable(uri){mutableFloatStateOf(0.5f)};var y by yState;val scaleState=rememberSaveable(uri){mutableFloatStateOf(0.65f)};var scale by scaleState;var aspect by rememberSaveable(uri){mutableFloatStateOf(0.75f)};var round by rememberSaveable(uri){mutableFloatStateOf(0.25f)};var shapeName by rememberSaveable(uri){mutableStateOf(WindowShape.Rectangle.name)}
 val originalState=remember{mutableStateOf(false)};var original by originalState;var leaving by remember{mutableStateOf(false)}
 val shape=WindowShape.valueOf(shapeName)
 // Clearing saved hides the save result and makes back ask for confirmation again. Resetting
 // original returns the preview to the effect view.
 fun markEdited(){saved=null;original=false}
 // Back is ignored while a save runs. With a loaded photo that has no saved result, the
 // confirmation dialog opens instead of leaving.
 fun back(){if(saving)return;if(photo!=null&&saved==null)leaving=true else onBack()}
 // On the saving overlay, back does nothing while saving, leaves the screen after a success, and
 // returns to editing after a failure.
 BackHandler{if(showSaving){if(!saving)if(saved!=null)onBack()else showSaving=false}else back()}
 // Cancellation is rethrown so that leaving composition is not shown as a load error. Any other
 // failure becomes the error dialog's text, and loading is cleared either way.
 LaunchedEffect(uri){loading=true;try{photo=withContext(Dispatchers.IO){importPreview(context,uri)}}catch(e:CancellationException){throw e}catch(e:Exception){error=e.message?:"照片读取失败"}finally{loading=false}}
 // The path and all window values are captured at tap time in the snapshot's pixel size and handed
 // over with the snapshot. Later edits cannot change a save already in progress. OutOfMemoryError
 // is an Error, not an Exception, so it needs its own catch. The finally clause always ends the
 // saving state, so the overlay moves to either its success or failure layout. Because scope comes
 // from rememberCoroutineScope, the save is cancelled if this editor leaves composition.
 fun save(){val snapshot=photo?:return;if(saving)return;val path=windowPath(snapshot.width.toFloat(),snapshot.height.toFloat(),x,y,scale,aspect,round,shape);saving=true;showSaving=true;saveProgress=0f;saved=null;saveStage="正在读取原图";scope.launch{try{
//原图不降分辨率；但超大照片若超过手机内存，无法无损处理，提示并保留编辑内容。
 saved=withContext(Dispatchers.IO){saveCreativeEdit(context,uri,path,saveProgressState,saveStageState,snapshot)};saveProgress=1f;saveStage="保存成功"}
 catch(e:CancellationException){throw e}
 catch(e:OutOfMemoryError){saveStage="保存失败";error="内存不足，无法按原分辨率保存。请关闭其他应用后重试，未降低画质。"}
 catch(e:Exception){saveStage="保存失败";error=e.message?:"保存失败"}
 finally{saving=false}}}
 // Granting the permission starts the save straight away; denying it only shows the error dialog.
 val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){granted->if(granted)save() else error="保存需要相册存储权限。"}
 // The overlay has three layouts: progress while saving, the result and next actions once saved is
 // set, and a retry hint when saving ended without a result. The percentage truncates, so 0.427
 // shows as 42%.
 if(showSaving)Box(Modifier.fillMaxSize(),Alignment.TopStart){StudioBackground();Column(Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),verticalArrangement=Arrangement.Center,horizontalAlignment=Alignment.CenterHorizontally){Text(saveStage,style=MaterialTheme.typography.headlineSmall);Spacer(Modifier.height(24.dp));if(saving){CircularProgressIndicator(progress={saveProgress},modifier=Modifier.size(88.dp),strokeWidth=6.dp);Spacer(Modifier.height(16.dp));Text("${(saveProgress*100).toInt()}%",style=MaterialTheme.typography.titleLarge);Spacer(Modifier.height(12.dp));Text("原图分辨率 · JPEG 质量 80%",color=StudioPalette.muted);Text("大照片需要一些时间，请保持页面打开。",color=StudioPalette.muted,style=MaterialTheme.typography.bodyMedium)}else if(saved!=null){val item=saved!!;Text("作品已保存到相册",color=StudioPalette.muted);Text("${item.width} × ${item.height} · JPEG 80%",color=StudioPalette.muted);Spacer(Modifier.height(32.dp));StudioAction("回到主页",Modifier.fillMaxWidth(),onClick=onBack);Spacer(Modifier.height(12.dp));StudioAction("再做一张",Modifier.fillMaxWidth(),primary=true,onClick=onAgain);Spacer(Modifier.height(12.dp));StudioAction("返回编辑",Modifier.fillMaxWidth(),onClick={showSaving=false})}else{Text("编辑内容仍然保留，可以返回后重试。",color=StudioPalette.muted);Spacer(Modifier.height(24.dp));StudioAction("返回编辑",Modifier.fillMaxWidth(),primary=true,onClick={showSaving=false})}}}
 else Box(Modifier.fillMaxSize()){StudioBackground()
 Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal=20.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
 // Below API 29, saving first needs the storage write permission. Newer
 // versions save directly.
 StudioToolbar("创意编辑",::back,"保存",photo!=null&&!saving,!saving){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q&&ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)else save()}
 Text("局部留彩",style=MaterialTheme.typography.titleMedium)
 Text("拖动移动色彩区域 · 双指缩放",color=StudioPalette.muted,style=MaterialTheme.typography.bodyMedium)
 // With no bitmap, a spinner shows while loading; otherwise the failure text shows, which also
 // covers a load error.
 Box(Modifier.fillMaxWidth().weight(1f).padding(vertical=12.dp),Alignment.Center){val source=photo;if(source==null)if(loading)CircularProgressIndicator()else Text("未能加载照片，请返回重新选择")
 else BoxWithConstraints(Modifier.fillMaxSize(),Alignment.Center){val ratio=source.width.toFloat()/source.height.toFloat();val width=minOf(maxWidth,maxHeight*ratio);Canvas(Modifier.width(width).height(width/ratio).pointerInput(source,saving){handleTransformGestures(savingState,scaleState,xState,yState,savedState,originalState)}){val android=drawContext.canvas.nativeCanvas;val count=android.save();android.scale(size.width/source.width,size.height/source.height);drawEffect(android,source,windowPath(source.width.toFloat(),source.height.toFloat(),x,y,scale,aspect,round,shape),original);android.restoreToCount(count)}}}
 // Shapes are laid out three per row, each chip weighted equally. A scale above 1 makes the window
 // larger than the photo's shorter side. The aspect slider appears only for the two shapes that
 // windowPath stretches.
 Column(Modifier.fillMaxWidth().heightIn(max=300.dp).verticalScroll(rememberScrollState()).padding(bottom=12.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){WindowShape.entries.chunked(3).forEach{row->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){row.forEach{item->FilterChip(selected=shape==item,onClick={shapeName=item.name;markEdited()},label={Text(item.label)},modifier=Modifier.weight(1f),enabled=!saving)}}};Text("区域大小 ${(scale*100).roundToInt()}%",style=MaterialTheme.typography.bodyMedium);StudioSlider(scale,{scale=it;markEdited()},enabled=!saving,valueRange=0.08f..2f);if(shape==WindowShape.Rectangle||shape==WindowShape.Rounded){Text("区域宽高比 ${String.format(Locale.US,"%.2f",aspect)}",style=MaterialTheme.typography.bodyMedium);StudioSlider(aspect,{aspect=it;markEdited()},enabled=!saving,valueRange=0.3f..3f)}
 // Toggling the comparison does not call markEdited, so an existing saved result stays. Reset
 // restores the same defaults the state starts with.
 if(shape==WindowShape.Rounded){Text("圆角 ${(round*100).roundToInt()}%",style=MaterialTheme.typography.bodyMedium);StudioSlider(round,{round=it;markEdited()},enabled=!saving)};Row{TextButton({original=!original},enabled=!saving){Text(if(original)"查看效果" else "对比原图")};TextButton({x=0.5f;y=0.5f;scale=0.65f;aspect=0.75f;round=0.25f;shapeName=WindowShape.Rectangle.name;markEdited()},enabled=!saving){Text("重置")}}
 // Once saved, the result's uri feeds both the signature step and sharing. runCatching turns a
 // failed share into the error dialog instead of a crash.
 Text("按原图分辨率导出 JPEG，质量 80%，不缩小尺寸。",color=StudioPalette.muted,style=MaterialTheme.typography.bodySmall);if(saving)LinearProgressIndicator(Modifier.fillMaxWidth());val current=saved;if(current!=null){Text("已保存 · ${current.width} × ${current.height}",color=StudioPalette.accent);StudioAction("继续加签名",Modifier.fillMaxWidth(),onClick={onSign(current.uri)});TextButton({runCatching{RecentWorks.share(context,current.uri)}.onFailure{error="无法打开分享应用"}}){Text("分享")}}}}}
 if(leaving)AlertDialog(onDismissRequest={leaving=false},confirmButton={TextButton({leaving=false;onBack()}){Text("放弃编辑")}},dismissButton={TextButton({leaving=false}){Text("继续编辑")}},title={Text("放弃当前编辑？")},text={Text("未保存的照片和编辑内容可能会丢失。")})
 // A single dialog serves errors from loading, saving, the permission request and sharing;
 // dismissing it clears the message.
 error?.let{AlertDialog(onDismissRequest={error=null},confirmButton={TextButton({error=null}){Text("知道了")}},text={Text(it)})}}
