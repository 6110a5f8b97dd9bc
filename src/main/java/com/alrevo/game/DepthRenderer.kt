/*
 * Renders each frame of a scrolling garden run with OpenGL ES 2.0 and drives the run and pose
 * state the frame depends on. onDrawFrame advances DepthRun by the clamped elapsed time, updates
 * GardenPose, reports the run about ten times a second, then may draw the scene twice. The
 * optional first pass renders into an offscreen 1024-square colour texture from a fixed
 * orthographic light; the second renders to the screen with a lit shader that samples that texture
 * for shadows. scene() serves both passes, and the shadowPass flag decides what item() uploads and
 * which decorative pieces are skipped. onSurfaceCreated must run before any frame, because the
 * meshes, programs and handles are created there.
 */
package com.alrevo.game

import android.content.res.AssetManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * reducedMotion freezes shader time, sway, camera lift and particles; batterySaver turns shadows
 * off; report receives the same live DepthRun instance on every call, from the GL thread.
 */
class DepthRenderer(
    private val assets: AssetManager,
    private val reducedMotion: Boolean = false,
    private val batterySaver: Boolean = false,
    private val report: (DepthRun) -> Unit,
) : GLSurfaceView.Renderer {
    /**
     * Both are public, and onDrawFrame advances them every frame.
     */
    val run = DepthRun()
    val pose = GardenPose()
    private lateinit var meshes: GardenMeshPack
    /**
     * GL handles stay zero until onSurfaceCreated fills them in.
     */
    private var program = 0; private var shadowProgram = 0
    private var aPosition = 0; private var aNormal = 0; private var aColor = 0; private var aRough = 0
    private var uMvp = 0; private var uModel = 0; private var uNormal = 0; private var uLight = 0
    private var uTint = 0; private var uMaterial = 0; private var uTime = 0; private var uTravel = 0
    private var uShadow = 0; private var uHasShadow = 0; private var uEye = 0; private var uDay = 0
    private var shadowPos = 0; private var shadowMvp = 0
    private var shadowFramebuffer = 0; private var shadowTexture = 0
    /**
     * shadows is true only when the shadow framebuffer is complete and battery saver is off;
     * shadowPass tells item() which program's inputs to feed.
     */
    private var shadows = false; private var shadowPass = false
    private var width = 1; private var height = 1
    private val projection = FloatArray(16); private val view = FloatArray(16)
    private val vp = FloatArray(16); private val lightView = FloatArray(16)
    private val lightProj = FloatArray(16); private val lightVP = FloatArray(16)
    private val inverse = FloatArray(16); private val normalMatrix = FloatArray(16)
    private val model = FloatArray(16); private val mvp = FloatArray(16)
    private val lightModel = FloatArray(16)
    /**
     * A matrix stack for nested node/item calls, with one slot per nesting level. The hero nests
     * five deep, and any nesting beyond 24 would index past the array.
     */
    private val stack = Array(24) { FloatArray(16) }; private var level = 0
    /**
     * A lastFrameNanos of 0 means there is no previous frame, which makes the next dt zero.
     */
    private var lastFrameNanos = 0L; private var reportTimer = 0f
    /**
     * A drop in distance from one frame to the next is read as a restart.
     */
    private var previousDistance = 0f
    private var cameraLift = 0f
    /**
     * This size must stay in step with the 1.0/1024.0 texel step hard-coded in the fragment
     * shader's occlusion().
     */
    private val shadowSize = 1024

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // GL objects belong to the context, so they are rebuilt here each time a context is
        // created.
        meshes = GardenMeshPack(assets)
        // In the main program the vertex stage also outputs the position in light space via
        // uLight. uMaterial selects the branch: above 3.5 is a sky gradient by world height,
        // blended by uDay; 2 is animated water, with faces where |n.y| < 0.5 drawn as falling
        // water; 3 is path tiling scrolled by uTravel. occlusion() takes four samples at ±0.7
        // texel and returns 0.48 + 0.13 per lit sample, so 2 of 4 lit gives 0.74. Fog grows with
        // -world.z: at z = -25 it is (25-4)/42 = 0.5, capped at 0.82.
        program = link(
            """attribute vec3 aPosition;attribute vec3 aNormal;attribute vec3 aColor;attribute float aRough;
            uniform mat4 uMvp;uniform mat4 uModel;uniform mat4 uNormal;uniform mat4 uLight;
            varying vec3 n;varying vec3 world;varying vec3 color;varying float rough;varying vec4 shadow;
            void main(){world=(uModel*vec4(aPosition,1.0)).xyz;n=normalize(mat3(uNormal)*aNormal);
            color=aColor;rough=aRough;shadow=uLight*vec4(aPosition,1.0);gl_Position=uMvp*vec4(aPosition,1.0);}""",
            """
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            varying vec3 n;varying vec3 world;varying vec3 color;varying float rough;varying vec4 shadow;
            uniform vec3 uTint;uniform float uMaterial;uniform float uTime;uniform float uTravel;uniform sampler2D uShadow;uniform float uHasShadow;uniform vec3 uEye;uniform float uDay;
            float depth(vec2 uv){return dot(texture2D(uShadow,uv),vec4(1.0,1.0/255.0,1.0/65025.0,1.0/16581375.0));}
            float occlusion(){vec3 p=shadow.xyz/shadow.w*0.5+0.5;
                if(uHasShadow<0.5||p.x<0.002||p.x>0.998||p.y<0.002||p.y>0.998||p.z>1.0)return 1.0;
                float d=p.z-0.0016;vec2 s=vec2(1.0/1024.0);float a=0.0;
                a+=step(d,depth(p.xy+s*vec2(-0.7,-0.7)));a+=step(d,depth(p.xy+s*vec2(0.7,-0.7)));
                a+=step(d,depth(p.xy+s*vec2(-0.7,0.7)));a+=step(d,depth(p.xy+s*vec2(0.7,0.7)));
                return 0.48+a*0.13;}
            void main(){vec3 normal=normalize(n);vec3 base=color*uTint;float r=rough;
                if(uMaterial>3.5){float t=clamp((world.y+3.0)/18.0,0.0,1.0);gl_FragColor=vec4(mix(mix(vec3(.84,.90,.78),vec3(.96,.83,.67),uDay),mix(vec3(.22,.57,.68),vec3(.35,.53,.65),uDay),t),1.0);return;}
                if(uMaterial>1.5&&uMaterial<2.5){float wave=sin(world.x*2.7+uTime*.9)+sin(world.z*3.8-uTime*.6);
                    normal=normalize(vec3(cos(world.x*2.7+uTime*.9)*.13,1.0,cos(world.z*3.8-uTime*.6)*.1));
                    base=mix(vec3(.06,.39,.44),vec3(.23,.66,.65),wave*.22+.50);r=.14;
                    float foam=pow(max(0.0,sin(world.x*3.0+sin(world.z*1.7))*sin(world.z*5.0+sin(world.x*1.2)+uTime)),8.0);base+=foam*.075;
                    if(abs(n.y)<.5){normal=normalize(n);r=.45;base=vec3(.38,.73,.72)*(.91+.09*sin(world.y*18.0+uTime*8.0+sin(world.x*22.0)));}}
                if(uMaterial>2.5&&uMaterial<3.5){vec2 cell=vec2((world.x+uTravel)*.85+mod(floor(world.z*1.6),2.0)*.5,world.z*1.6);
                    vec2 edge=abs(fract(cell)-.5);float seam=smoothstep(.46,.49,max(edge.x,edge.y));
                    float tile=fract(sin(dot(floor(cell),vec2(12.9,78.2)))*437.5);
                    base*=mix(.92,1.09,tile)*(1.0-.20*seam);}
                vec3 light=normalize(vec3(-.45,1.0,.60));vec3 eye=normalize(uEye-world);
                float diffuse=max(dot(normal,light),0.0);float hemi=normal.y*.5+.5;
                vec3 ambient=mix(vec3(.21,.24,.23),vec3(.49,.57,.55),hemi);
                float spec=pow(max(dot(normal,normalize(light+eye)),0.0),mix(64.0,12.0,clamp(r,0.0,1.0)))*mix(.45,.045,clamp(r,0.0,1.0));
                float rim=pow(1.0-max(dot(normal,eye),0.0),3.0)*max(normal.y,0.0)*.10;
                vec3 lit=base*(ambient+vec3(1.0,.89,.70)*diffuse*.65*occlusion())+vec3(spec*occlusion()+rim);
                if(r<0.0)lit=base*1.15;
                float fog=clamp((-world.z-4.0)/42.0,0.0,.82);lit=mix(lit,vec3(.64,.78,.71),fog);
                gl_FragColor=vec4(lit,1.0);}""")
        aPosition=GLES20.glGetAttribLocation(program,"aPosition");aNormal=GLES20.glGetAttribLocation(program,"aNormal");aColor=GLES20.glGetAttribLocation(program,"aColor");aRough=GLES20.glGetAttribLocation(program,"aRough")
        uMvp=GLES20.glGetUniformLocation(program,"uMvp");uModel=GLES20.glGetUniformLocation(program,"uModel");uNormal=GLES20.glGetUniformLocation(program,"uNormal");uLight=GLES20.glGetUniformLocation(program,"uLight");uTint=GLES20.glGetUniformLocation(program,"uTint");uMaterial=GLES20.glGetUniformLocation(program,"uMaterial");uTime=GLES20.glGetUniformLocation(program,"uTime");uTravel=GLES20.glGetUniformLocation(program,"uTravel");uShadow=GLES20.glGetUniformLocation(program,"uShadow");uHasShadow=GLES20.glGetUniformLocation(program,"uHasShadow");uEye=GLES20.glGetUniformLocation(program,"uEye");uDay=GLES20.glGetUniformLocation(program,"uDay")
        // The shadow program writes gl_FragCoord.z spread across the four 8-bit channels. The
        // subtraction strips the part carried into the next channel, so depth() in the main shader
        // can rebuild it with the matching weights.
        shadowProgram = link(
            "attribute vec3 aPosition;uniform mat4 uMvp;void main(){gl_Position=uMvp*vec4(aPosition,1.0);}",
            """
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            void main(){vec4 d=fract(gl_FragCoord.z*vec4(1.0,255.0,65025.0,16581375.0));d-=d.yzww*vec4(1.0/255.0,1.0/255.0,1.0/255.0,0.0);gl_FragColor=d;}
            """)
        shadowPos = GLES20.glGetAttribLocation(shadowProgram,"aPosition");shadowMvp=GLES20.glGetUniformLocation(shadowProgram,"uMvp")
        // The light looks from (-8,17,12) toward (0,0,-2) through a 40×30 orthographic box with
        // depth range 1 to 48. lightVP is used as the shadow-pass MVP and, times the model, as
        // uLight, so both passes project to the same texels.
        Matrix.setLookAtM(lightView,0,-8f,17f,12f,0f,0f,-2f,0f,1f,0f); Matrix.orthoM(lightProj,0,-20f,20f,-15f,15f,1f,48f); Matrix.multiplyMM(lightVP,0,lightProj,0,lightView,0)
        initShadow()
        // The clock is cleared so the first frame after a context is recreated gets dt 0 rather
        // than the whole gap.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); lastFrameNanos = 0L
    }

    private fun initShadow() {
        val textures = IntArray(1); GLES20.glGenTextures(1, textures, 0); shadowTexture=textures[0]
        // Nearest filtering keeps the packed depth bytes from being blended between texels;
        // clamp-to-edge avoids wrapping at the map border.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexture)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,shadowSize,shadowSize,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE)
        val buffers = IntArray(1); GLES20.glGenFramebuffers(1, buffers, 0); shadowFramebuffer=buffers[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shadowFramebuffer)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,shadowTexture,0)
        // The 16-bit depth renderbuffer gives the shadow pass its own depth test at 1024 square.
        GLES20.glGenRenderbuffers(1,buffers,0); GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,buffers[0]); GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16,shadowSize,shadowSize); GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,buffers[0])
        // The texture is allocated even when shadows end up false. It is still bound in the lit
        // pass, where uHasShadow = 0 makes the shader ignore it.
        shadows = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)==GLES20.GL_FRAMEBUFFER_COMPLETE && !batterySaver
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Width and height are kept so the viewport can be restored after the shadow pass;
     * coerceAtLeast(1) guards a zero-height surface in the aspect ratio.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) { width=w; height=h; Matrix.perspectiveM(projection,0,44f,w.toFloat()/h.coerceAtLeast(1),0.1f,120f) }

    override fun onDrawFrame(gl: GL10?) {
        // dt is capped at 0.2 s, so a one-second stall advances the run by only 0.2 s.
        val now = System.nanoTime(); val dt = if (lastFrameNanos==0L) 0f else ((now-lastFrameNanos)/1_000_000_000f).coerceAtMost(0.2f); lastFrameNanos=now
        run.update(dt)
        // When distance goes backwards the run has restarted, so the pose and camera lift snap
        // back instead of easing from their old values.
        if (run.distance < previousDistance) {
            pose.reset()
            cameraLift = 0f
        }
        previousDistance = run.distance
        if (!run.paused && !run.finished) pose.update(dt, run.distance, run.height, run.duck, reducedMotion)
        // The timer resets to zero instead of subtracting 0.1, so reports come slightly less often
        // than every 0.1 s.
        reportTimer+=dt; if(reportTimer>0.1f){reportTimer=0f;report(run)}
        if (!run.paused && !run.finished) {
            val targetLift = if (reducedMotion) 0f else run.height * 0.1f
            // This exponential easing does not depend on frame rate. At 60 fps the factor is 1 -
            // exp(-0.1) ≈ 0.095, closing about 9.5% of the gap to height × 0.1 each frame.
            cameraLift += (targetLift - cameraLift) * (1f - exp(-dt * 6f))
        }
        // The eye here must match the uEye values sent below, or the specular and rim terms will
        // be computed from the wrong point.
        Matrix.setLookAtM(view,0,-1f,4.2f+cameraLift,10.6f,0f,1f+cameraLift,-1f,0f,1f,0f); Matrix.multiplyMM(vp,0,projection,0,view,0)
        if (shadows) {
            shadowPass = true
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shadowFramebuffer); GLES20.glViewport(0,0,shadowSize,shadowSize)
            // Clearing to white packs the greatest depth, so texels that nothing covers never
            // shadow anything.
            GLES20.glClearColor(1f,1f,1f,1f); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GLES20.glUseProgram(shadowProgram); scene(); GLES20.glDisableVertexAttribArray(shadowPos)
        }
        // This is cleared even when shadows are off, so scene() below always takes the lit path.
        shadowPass = false
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0); GLES20.glViewport(0,0,width,height); GLES20.glClearColor(0.64f,0.78f,0.71f,1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // uTime stays at 0 under reduced motion, freezing the water. uDay ramps from 0 to 1 over
        // the first 360 distance units, so distance 90 gives 0.25.
        GLES20.glUseProgram(program); GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,shadowTexture); GLES20.glUniform1i(uShadow,0); GLES20.glUniform1f(uHasShadow, if(shadows)1f else 0f); GLES20.glUniform1f(uTime, if(reducedMotion)0f else run.time); GLES20.glUniform1f(uTravel,run.distance); GLES20.glUniform3f(uEye,-1f,4.2f+cameraLift,10.6f); GLES20.glUniform1f(uDay,(run.distance/360f).coerceIn(0f,1f))
        scene(); GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0)
    }

    private fun scene() {
        // The model matrix and stack level are reset so each pass starts from the world origin.
        Matrix.setIdentityM(model,0); level=0
        // The sky, water plane and distant rocks are drawn only in the lit pass and cast no
        // shadows.
        if (!shadowPass) {
            item("cube",0f,8f,-45f,160f,45f,1f,material=4f)
            item("cube",0f,-1.7f,-10f,100f,0.06f,50f,material=2f)
            for (i in -4..5) {
                // The rocks scroll at 0.12 × distance and wrap every 8 units, since % binds with
                // *. Height adds (k*k)%3 for the block number k, giving 7 or 8. At distance 100
                // the offset is 12 % 8 = 4 and k = i + 1.
                val x=i*8f-run.distance*0.12f%8f; item("rock",x,-1.3f,-26f,5.4f,7f+(i+(run.distance*0.12f/8f).toInt())*(i+(run.distance*0.12f/8f).toInt())%3,4f,tintR=0.65f,tintG=0.9f,tintB=0.88f)
                item("rock",x+3f,-1.7f,-18f,4.2f,4.4f+(i+(run.distance*0.12f/8f).toInt())*(i+(run.distance*0.12f/8f).toInt())%2,3f,tintR=0.78f,tintG=0.94f,tintB=0.83f)
            }
        }
        item("cube",0f,-0.28f,0f,44f,0.55f,3.05f,tintR=0.68f,tintG=0.66f,tintB=0.53f)
        // The thin top slab uses material 3, so the shader tiles it and scrolls the tiles by
        // uTravel.
        item("cube",0f,-0.025f,0f,44f,0.05f,3.08f,tintR=0.77f,tintG=0.76f,tintB=0.63f,material=3f)
        // The shoulders wrap every 4 units to scroll at the run's full speed; arches appear on
        // even i only.
        val shoulder = run.distance % 4f
        for(i in -4..5){
            val x=i*4f-shoulder
            item("cube",x,-0.10f,1.49f,3.9f,0.21f,0.18f,tintR=0.90f,tintG=0.83f,tintB=0.62f)
            item("cube",x,-0.11f,-1.49f,3.9f,0.22f,0.18f,tintR=0.77f,tintG=0.79f,tintB=0.61f)
            if(i%2==0) item("arch",x,-3.15f,0.5f,1.35f,1f,1.2f)
            item("fern",x+0.7f,-0.25f,-1.7f,0.5f,0.7f,0.5f)
        }
        // The midground moves at 0.45 × distance. index stays tied to a block as it scrolls, so
        // its wobble and variant stay fixed. At travel 13, i = 0 gets index 32 and 32 % 9 = 5,
        // which gives variant 0.
        val travel = run.distance * 0.45f
        for (i in -3..4) {
            val index = i + 30 + (travel / 6.2f).toInt()
            val x = i*6.2f - travel % 6.2f + sin(index*2.1f)*0.45f
            // Every ninth block picks a variant: 2 for the waterfall, 6 for the gate, else plain.
            val variant = when (index % 9) { 2 -> 2; 6 -> 1; else -> 0 }
            item("rock",x,-1.2f,-5.5f,2.2f,1.25f,2f)
            item("tree",x-0.6f,-0.3f,-5.7f,1f+variant*0.1f,1.1f+variant*0.13f,1f,rz=if(reducedMotion)0f else sin(run.time*0.7f+index)*1.2f)
            item("fern",x+0.8f,-0.3f,-4.5f,1.1f,1.2f,1f)
            // Variant 1 adds a back rock, a slab, an arch at z -8 and a lantern.
            if (variant==1 || variant==3) {
                item("rock",x,-1.4f,-8f,2.9f,1.4f,1.7f)
                item("cube",x,-0.38f,-8f,3.8f,0.45f,1.3f,tintR=0.68f,tintG=0.68f,tintB=0.54f)
                item("arch",x,-0.15f,-8f,1.25f,1.35f,1.4f)
                item("lantern",x+1.5f,-0.2f,-4f)
            }
            // Variant 2 adds a tall rock that casts shadows. Its thin water sheet (material 2,
            // facing sideways) and flattened pool are drawn only in the lit pass.
            if (variant==2) {
                item("rock",x,-0.4f,-9f,1.8f,4f,1.3f)
                if (!shadowPass) {
                    item("cube",x+0.15f,0.2f,-7.8f,0.72f,3.4f,0.06f,tintR=0.60f,tintG=0.90f,tintB=0.90f,material=2f)
                    item("sphere",x+0.15f,-1.4f,-7.4f,1.1f,0.09f,0.7f,tintR=0.68f,tintG=0.88f,tintB=0.80f)
                }
            }
        }
        // The foreground rocks scroll at 1.04 × distance, slightly faster than the path, and wrap
        // every 10 units.
        if (!shadowPass) for (i in -2..2) item("rock",i*10f-run.distance*1.04f%10f,-2.3f,3.5f,1.6f,1.1f,1f)
        for (hazard in run.hazards) {
            val y = run.hazardBottom(hazard)
            when(hazard.kind) {
                0 -> item("crate",hazard.x,y,0f)
                // A wheel turns distance/0.35 radians (×57.3 for degrees), rolling without
                // slipping for radius 0.35. The node raises the pivot to the hub and the item
                // moves the mesh back down.
                1 -> { node(hazard.x,y+0.35f,0f,rz=run.distance/0.35f*57.3f) { item("wheel",0f,-0.35f,0f) } }
                2 -> {
                    item("drone",hazard.x,y,0f)
                    // Each drone has two rotors, each spun by run.time × 1000 degrees about y.
                    for(s in intArrayOf(-1,1)) node(hazard.x+0.52f*s,y+0.45f,0f,ry=run.time*1_000f) {
                        item("cube",0f,0f,0f,0.42f,0.022f,0.035f,tintR=0.17f,tintG=0.24f,tintB=0.26f)
                    }
                }
            }
            // An unpassed hazard arriving within 1.8 s gets a three-cube arrow, made of a shaft
            // and two heads at ±45°. It points down from 2.65 for drones (kind 2) and up from 1.35
            // for other kinds.
            if (!shadowPass && !hazard.passed) {
                val eta = run.arrivalSeconds(hazard)
                if (eta in 0f..1.8f) {
                    val markerY = if(hazard.kind==2) 2.65f else 1.35f
                    val direction=if(hazard.kind==2) -1 else 1
                    item("cube",hazard.x,markerY,0f,0.045f,0.3f,0.06f,tintR=1f,tintG=0.73f,tintB=0.20f)
                    item("cube",hazard.x-0.075f,markerY+0.08f*direction,0f,0.04f,0.19f,0.06f,rz=45f * -direction,tintR=1f,tintG=0.73f,tintB=0.20f)
                    item("cube",hazard.x+0.075f,markerY+0.08f*direction,0f,0.04f,0.19f,0.06f,rz=45f * direction,tintR=1f,tintG=0.73f,tintB=0.20f)
                }
            }
        }
        // The hero is drawn in both passes, so it casts a shadow.
        hero()
        if (!shadowPass && !reducedMotion) {
            if (pose.impact > 0.05f) {
                // Six dust puffs sit 60° apart and spread outward as impact decays. At impact 0.5
                // the spread is 0.35 and the puffs rise to 0.04 + 0.08.
                for (i in 0 until 6) {
                    val spread=(1f - pose.impact) * 0.7f; item("sphere", run.heroX + cos(i*PI.toFloat()/3f)*spread, 0.04f + sin((1f - pose.impact)*PI.toFloat())*0.08f, sin(i*PI.toFloat()/3f)*spread, pose.impact*0.04f, pose.impact*0.035f, pose.impact*0.04f, tintR=0.77f, tintG=0.72f, tintB=0.53f)
                }
            }
            if (run.clearPulse > 0f) {
                for (i in 0 until 4) {
                    // Dividing clearPulse by 0.65 gives p; as p falls the four sparks shrink and
                    // drift up and back.
                    val p=run.clearPulse / 0.65f; item("sphere", run.heroX - 0.7f - (1f-p)*0.3f + i*0.17f, 0.35f + (1f-p)*0.6f, 0f, p*0.035f, p*0.035f, p*0.035f, tintR=1f, tintG=0.77f, tintB=0.25f)
                }
            }
        }
    }
    private fun hero() {
        // knee is the hip height above the hero's feet, lowered by crouch and by impact.
        val c=pose.crouch; val air=run.height>0; val knee=0.63f-c*0.25f-pose.impact*0.05f
        node(run.heroX,run.height,0f,ry=55f) {
            for(s in intArrayOf(-1,1)) {
                // The right leg (s = 1) uses the phase as it is and the left leg is offset by π.
                // The double % wraps negative phases into [0,1).
                val phase=(((pose.phase+if(s==1)0f else PI.toFloat())/(PI.toFloat()*2f))%1f+1f)%1f
                val swing=((phase-0.52f)/0.48f).coerceIn(0f,1f)
                // During stance (phase < 0.52) the foot slides from +0.31 to -0.31, and during
                // swing it returns. Phase 0.26 gives forward 0. Crouching scales the stride down,
                // and in the air the foot holds at 0.08.
                val forward=if(air)0.08f else (if(phase<0.52f) 0.31f-phase/0.52f*0.62f else 0.62f*swing-0.31f)*(1-c)
                val lift=if(air)0.15f else (1-c)*sin(swing*PI.toFloat())*.16f
                val ankle=lift+0.12f
                // The hip-to-ankle distance is kept within 0.1 to 0.61, below the 0.64 total leg
                // length, so acos stays defined and the knee always bends.
                val dy=ankle-knee; val dz=c*0.12f+forward; val d=sqrt(dy*dy+dz*dz).coerceIn(0.1f,0.61f)
                // Two-bone IK for two 0.32 bones: the angle between the hip-ankle line and the
                // thigh is acos(d / 0.64). ky and kz place the knee 0.32 from the hip.
                val th=-atan2(dz,-dy)-acos((d/0.64f).coerceIn(-1f,1f)); val ky=knee-cos(th)*0.32f; val kz=sin(th)*-0.32f
                bone("thigh",s*.19f,knee,0f,ky,kz,0.29f); bone("shin",s*.19f,ky,kz,ankle,dz,0.26f)
                item("boot",s*.19f,ankle-0.12f,dz,ry=-55f)
            }
            // Full crouch lowers the torso by 0.48 and tilts it 28°; hitPulse reddens its tint.
            node(0f,0.96f-c*0.48f-pose.impact*0.05f,0f,rx=c*28f) {
                item("torso",0f,0f,0f,tintR=1f+run.hitPulse*.5f, tintG=1f-run.hitPulse*.35f, tintB=1f-run.hitPulse*.35f)
                for(s in intArrayOf(-1,1)) node(s*.43f,.17f,0f,rx=pose.arm(s.toFloat(),run.height)) {
                    item("upper_arm",0f,0f,0f); node(0f,-.31f,0f,rx=-20f-(25f*c)) { item("forearm",0f,0f,0f) }
                }
                // The four scarf segments wave with a 0.7 phase lag each, so the wave travels down
                // the scarf.
                for (i in 0..3) node(-.2f-i*.2f,.28f,-.05f,rz=if(reducedMotion)0f else sin(run.time*7-i*.7f)*9f) { item("scarf",0f,0f,0f) }
            }
            node(.035f,1.47f-c*.78f-pose.impact*.05f,c*0.15f+0.04f,rx=-c*15f) {
                // The eyes squash flat for a short blink every 4.3 seconds.
                item("head",0f,0f,0f); item("eyes",0.02f,0.02f,0.369f,1f,if(!reducedMotion&&run.time%4.3f>4.17f)0.15f else 1f,1f)
            }
        }
    }
    /**
     * Stretches a mesh of rest length width along -y to span two points and rotates it about x by
     * atan2(-z, -y) in degrees. A straight drop of 0.3 gives no rotation and a y scale of 0.3 /
     * width.
     */
    private fun bone(mesh:String,x:Float,y1:Float,z1:Float,y2:Float,z2:Float,width:Float){val y=y2-y1;val z=z2-z1;item(mesh,x,y1,z1,1f,sqrt(y*y+z*z)/width,1f,57.29578f*atan2(-z,-y))}
    /**
     * Saves the current model matrix and applies a translation, then rotations about x, y and z in
     * that order, in degrees, skipping zero angles. After body runs, the saved matrix is restored,
     * so children inherit the transform and siblings do not.
     */
    private fun node(x:Float,y:Float,z:Float,rx:Float=0f,ry:Float=0f,rz:Float=0f,body:()->Unit){System.arraycopy(model,0,stack[level],0,16);level++;Matrix.translateM(model,0,x,y,z);if(rx!=0f)Matrix.rotateM(model,0,rx,1f,0f,0f);if(ry!=0f)Matrix.rotateM(model,0,ry,0f,1f,0f);if(rz!=0f)Matrix.rotateM(model,0,rz,0f,0f,1f);body();level--;System.arraycopy(stack[level],0,model,0,16)}
    private fun item(name:String,x:Float,y:Float,z:Float,sx:Float=1f,sy:Float=1f,sz:Float=1f,rx:Float=0f,ry:Float=0f,rz:Float=0f,tintR:Float=1f,tintG:Float=1f,tintB:Float=1f,material:Float=0f){
        // Pushes the stack and transforms the model the same way as node, then scales it and binds
        // the named mesh's vertex buffer.
        System.arraycopy(model,0,stack[level],0,16);level++;Matrix.translateM(model,0,x,y,z);if(rx!=0f)Matrix.rotateM(model,0,rx,1f,0f,0f);if(ry!=0f)Matrix.rotateM(model,0,ry,0f,1f,0f);if(rz!=0f)Matrix.rotateM(model,0,rz,0f,0f,1f);Matrix.scaleM(model,0,sx,sy,sz);val mesh=meshes.get(name);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,mesh.buffer)
        // Vertices are 40 bytes: position at 0, normal at 12, colour at 24 and roughness at 36.
        // The shadow pass sends only position and lightVP × model. The lit pass builds the
        // inverse-transpose normal matrix so normals survive non-uniform scale.
        if(shadowPass){Matrix.multiplyMM(mvp,0,lightVP,0,model,0);GLES20.glUniformMatrix4fv(shadowMvp,1,false,mvp,0);GLES20.glEnableVertexAttribArray(shadowPos);GLES20.glVertexAttribPointer(shadowPos,3,GLES20.GL_FLOAT,false,40,0)}else{Matrix.invertM(inverse,0,model,0);Matrix.transposeM(normalMatrix,0,inverse,0);Matrix.multiplyMM(mvp,0,vp,0,model,0);Matrix.multiplyMM(lightModel,0,lightVP,0,model,0);GLES20.glUniformMatrix4fv(uMvp,1,false,mvp,0);GLES20.glUniformMatrix4fv(uModel,1,false,model,0);GLES20.glUniformMatrix4fv(uNormal,1,false,normalMatrix,0);GLES20.glUniformMatrix4fv(uLight,1,false,lightModel,0);GLES20.glUniform3f(uTint,tintR,tintG,tintB);GLES20.glUniform1f(uMaterial,material);GLES20.glEnableVertexAttribArray(aPosition);GLES20.glVertexAttribPointer(aPosition,3,GLES20.GL_FLOAT,false,40,0);GLES20.glEnableVertexAttribArray(aNormal);GLES20.glVertexAttribPointer(aNormal,3,GLES20.GL_FLOAT,false,40,12);GLES20.glEnableVertexAttribArray(aColor);GLES20.glVertexAttribPointer(aColor,3,GLES20.GL_FLOAT,false,40,24);GLES20.glEnableVertexAttribArray(aRough);GLES20.glVertexAttribPointer(aRough,1,GLES20.GL_FLOAT,false,40,36)}
        // After the draw the saved matrix is restored, which leaves the model matrix unchanged for
        // the caller.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,mesh.vertices);level--;System.arraycopy(stack[level],0,model,0,16)
    }
    /**
     * The next frame then counts its elapsed time as zero instead of the whole gap.
     */
    fun resetClock(){lastFrameNanos=0}
    /**
     * Throws IllegalStateException with the link log if linking fails. On success the shaders are
     * deleted, and GL frees them along with the program.
     */
    private fun link(vertex:String,fragment:String):Int{val v=compileShader(GLES20.GL_VERTEX_SHADER,vertex);val f=compileShader(GLES20.GL_FRAGMENT_SHADER,fragment);return GLES20.glCreateProgram().also{GLES20.glAttachShader(it,v);GLES20.glAttachShader(it,f);GLES20.glLinkProgram(it);val ok=IntArray(1);GLES20.glGetProgramiv(it,GLES20.GL_LINK_STATUS,ok,0);if(ok[0]==0)error(GLES20.glGetProgramInfoLog(it));GLES20.glDeleteShader(v);GLES20.glDeleteShader(f)}}
    /**
     * Throws IllegalStateException with the compile log if compilation fails.
     */
    private fun compileShader(type:Int,source:String):Int{val s=GLES20.glCreateShader(type);GLES20.glShaderSource(s,source);GLES20.glCompileShader(s);val ok=IntArray(1);GLES20.glGetShaderiv(s,GLES20.GL_COMPILE_STATUS,ok,0);if(ok[0]==0)error(GLES20.glGetShaderInfoLog(s));return s}
}
