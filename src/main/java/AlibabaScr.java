/*
 * Runs the game's screens (loading logos, title menu, help pages, story pages, difficulty and
 * level pickers, pause menu and the play view) by switching on the screen ID from Gs.getScrID().
 * setScr builds a screen's controls and hotkeys, hb runs its per-tick logic that reads events and
 * control commands and calls Gs.switchScr to move on, and paint draws it into Gs.g. The screens
 * share static state. lastScr lets help return to its caller, Wld.curMiss and Wld.isEasy carry the
 * chosen level and difficulty from level select through story to play, and the viewParam values
 * passed to switchScr adjust the next screen's set-up.
 */
import JGP.Gl;
import JGP.Gs;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlibabaScr extends Gs {

    // ◎ 场景ID
    static final int LOD = 1;
    /**
     * These IDs are the values Gs.getScrID() returns and switchScr takes. setScr has no set-up
     * case for LOD or SET, so those two screens get only the image loading.
     */
    static final int MM = 2;
    static final int GV = 3;
    static final int SET = 4;
    static final int HLP = 5;
    static final int GUT = 6;
    static final int SEL = 7;
    static final int DIFF = 8;
    static final int GM = 9;

    // ◎ 资源
    // viewImage、appImage 为 UI 图素，logo1Image、logo2Image 为加载画面标志
    public static Image viewImage;
    /**
     * appImage is loaded by setScr for any non-loading screen and kept from then on. setGV also
     * hands it to Wld as the fallback UI sheet.
     */
    public static Image appImage;
    /**
     * The logos are needed only on the loading screen. hbLod nulls both at tick 13 so they can be
     * collected.
     */
    public static Image logo1Image, logo2Image;

    // ◎ 主循环和事件
    private static int[] event = new int[3];

    private static final int frame = 4;

    private static int hbCount = 0, paintCount = 0;
    private static int totalTick = 0, totalMs = 0;

    // ◎ 标题画面
    private static int mmState;

    /**
     * Current y, in pixels, of the two sliding title buttons. The value -100 parks a button
     * off-screen before its slide starts.
     */
    static int[] aniBtY = new int[2];

    /**
     * Resting y for each sliding slot. Slot 0 ends at 102 and slot 1 at 74, so the bgImg frames
     * drawn 24 pixels above land at 78 and 50, the tops of the real buttons added at tick 21.
     */
    static final int[] aniBtOKY = {102, 74};

    /**
     * Labels for the two title buttons. paintMM draws them in reverse slot order, so the lower
     * sliding slot carries the second label.
     */
    static final String[] mmItem = {
            "开始",
            "帮助"
    };

    // ◎ 帮助
    static final int HELP_PAGE = 6;

    /**
     * Zero-based help page, kept within 0..HELP_PAGE-1 by hbHlp.
     */
    private static int helpPage;
    /**
     * Screen that help returns to when it closes. MM and GM set it before switching to HLP.
     */
    private static int lastScr;

    // ◎ 剧情
    private static int gutPage, gutLine, gutChar;
    /**
     * Page count of the story picked in setGut. A page index at or past it ends the story.
     */
    private static int gutPageNum;

    private static final int
            GUT_LF = 8, GUT_UP = 65,
            GUT_WID = 116, GUT_SPAN = 15;
    /**
     * Portrait shown above each story page. Row r has exactly one entry per page of gut[r]; 0
     * means no portrait and 3 selects a double-width frame in paintGut.
     */
    static int[][]
            gutIcon = {
            {
                    0, 1, 1, 1, 1, 2, 3, 3, 1,
                    1, 2, 2, 1, 1, 2, 2, 2, 2,
                    2, 1, 1
            },
            {2, 2, 1, 2, 2, 1, 1},
            {1, 2, 2, 2, 1},
            {2, 2, 2, 1, 1},
            {3, 3, 2, 2, 1},
            {3, 3, 1, 2, 2, 1},
            {2, 1, 2, 2, 1, 3, 3},
            {3, 3, 2, 2, 1},
            {2, 1, 2, 2, 2, 2, 1},
            {3, 3, 2, 2, 1, 2},
            {1, 1, 2, 2, 1, 0, 0, 0, 0, 0}
    };

    /**
     * Story text indexed by Wld.curMiss + 1, then page, then line. Row 0 plays when curMiss is -1,
     * which hbSel produces for the first level. Each page holds one to three lines that are
     * revealed character by character.
     */
    static String[][][]
            gut = {
            {
                    {
                            "很久很久以前  ",
                            "在阿拉伯有一个快",
                            "乐的年轻人，他叫"
                    },
                    {"阿里巴巴。"," "},
                    {"有一天……","他去山里，发现了",
                            "一个秘密……"},
                    {"四十大盗们藏着许","多财富！"},
                    {"他带回来了一些财","宝，于是就成了有",
                            "名的富翁。"},
                    {"他和他的妻子一起","过着幸福的生活。"},

                    {"四十大盗知道这些","以后……","在一个漆黑的夜晚"},
                    {"来到阿里巴巴的家","偷回了那些财宝。"},

                    {"TMD!!!","我们的财宝都被偷","走了！"},
                    {"这下我们可该怎么","办呢？"},
                    {"别担心，阿里巴巴", "！我用水晶球预测","到了，是四十大盗"},
                    {"们干的。","我来帮你吧！"},
                    {"哦，真的吗？太好","了！我要抓住他们","然后把那些财宝都"},
                    {"分给穷人们！"},

                    {"他们把财宝藏在很","多地方……","而且还用怪物来看"},
                    {"守着，小心被怪物","喷出的火柱烧伤！","使用确认键和方向"},
                    {"键来使用物品。","……","镜子可以用来折射"},
                    {"火柱！","火可以用来引爆炸","弹。"},
                    {"记住：要抓住全部","的大盗！"},

                    {"好的，别担心！我","一定把所有的大盗","抓回来！"},
                    {"我将带着财宝安全","归来！"}
            },
            {
                    {"耶！太棒了！！！","抓住了4个大盗！","成功！"},
                    {"阿里巴巴！不错！"},
                    {"那太简单了！！！","小CASE！"},

                    {"水晶球告诉我：一","些大盗们躲藏在沙","漠中。"},
                    {"用镜子折射火柱。","两种镜子，","两个方向。"},
                    {"嗯，好的……","我会用不同的镜子","折射火柱到不同的"},
                    {"方向。","等我的好消息吧！"}
            },
            {
                    {"虽然这里非常危险","但我依然搞定了！"},
                    {"很不错！恭喜你！","大盗们一定恨死你","了！"},
                    {"其余的大盗们躲藏","在城市里…………","他们封锁了道路。"},
                    {"使用魔杖来改变镜","子和怪物的方向…","…"},
                    {"哦，谢谢你的提示","！现在我知道应该","怎么做了！"}
            },
            {
                    {"好样的！你可以识","破大盗们布下的陷","井……"},
                    {"还有大盗们躲藏在","深山里，那里有很","多陷井……"},
                    {"你可以设法让怪物","自相残杀……"},
                    {"好的，我会注意观","察地形，将怪物放","在合适的位置……"},
                    {" "}
            },
            {
                    {"这个可恶的阿拉伯","佬，抓走了我们的","兄弟。"},
                    {"看我们的怪物这回","如何将他弄死吧！"," "},
                    {"那些愚蠢的大盗们","正在布置陷井呢！","一定要小心怪物！"},
                    {"记住：炸弹可以相","互引爆。"," "},
                    {"有点挑战性哦！！","不过不用担心！我","一定战胜他们！！"}
            },
            {
                    {"妈的，这次又失败","了！真气人！","别慌别慌！我有个"},
                    {"好主意！","这次一定要了那小","子的命！"},
                    {"对我来说那太容易","了！我想知道他们","又在搞什么鬼呢！"},
                    {"阿里巴巴，这次可","别小看他们哦！！","注意使用物品的顺"},
                    {"序哦！","千万小心！"},
                    {"嗯，我知道了！！","这次也没问题的！"}
            },
            {
                    {"真不敢相信！又过","关了！","你太可爱了^-^"},
                    {"呵呵，我应该感谢","你的提示才对！"," "},
                    {"阿里巴巴，水晶球","告诉我：那些大盗","很沮丧……"},
                    {"他们正在讨论怎样","杀死你呢！","小心点！"},
                    {"别担心，我没事！"},
                    {"老大，我设计了一","个火柱迷宫！","他只有非常聪明的"},
                    {"使用镜子才能过关","！否则必死无疑！","哈哈！太好了！！"}
            },
            {
                    {"笨蛋！难道这就是","所谓的火柱迷宫？","瞧阿里巴巴又胜了"},
                    {"老大，上次设计的","方案有个缺点！！","我有个新的方案！"},
                    {"阿里巴巴，大盗们","设计了新的迷宫！","我目前还看不出它"},
                    {"有什么缺点！","这次就要全靠你的","了！"},
                    {"这次我一定会找到","的！相信我！","我没事的！"}
            },
            {
                    {"耶！太厉害了！！","你太可爱了^-^"},
                    {"哈哈，我们比他们","可聪明多了！","我们会笑到最后！"},
                    {"哦，这次大盗们躲","藏的地方有很多的","冰哦……"},
                    {"万一你被冻僵时，","可以使用火解冻。"},
                    {"使用水可以安全通","过火柱一次。","但是你必须快速的"},
                    {"通过，否则将会非","常危险。"},
                    {"知道了。","我会小心的！"}
            },
            {
                    {"KAO,我们的兄弟被","抓得只剩下四个了","！！！"},
                    {"这次我们一定要全","力以赴，生死在此","一搏。"},
                    {"阿里巴巴：这是最","后一战了，我不能","再给你提示了！！"},
                    {" ","全看你的了！", " "},
                    {"到时候了！这次我","一定要抓住大盗们","的首领！"},
                    {"上帝保佑你！让你","抓住他们的首领并","且安全归来！"}
            },
            {
                    {"哈哈！","你的阿里巴巴回来","了！抓住了所有的"},
                    {"大盗！"},
                    {"亲爱的阿里巴巴，","我天天都为你祈祷","，现在终于又可以"},
                    {"看到你了！","我太高兴了！！！"},
                    {"别担心，亲爱的！","我以后永远都不会","离开你了！"},
                    {"阿里巴巴打败了四","十大盗后，将财宝","大部分都分给了穷"},
                    {"人。"," ","人们都过着幸福的"},
                    {"生活。从那以后，","阿里巴巴和他美丽","的妻子过着幸福的"},
                    {"生活！"},
                    {"感谢你使用Ming Hao","的汉化作品！"," "}
            }
    };

    // ◎ 选择
    static final int SEL_BT_NUM = 3;

    /**
     * selUp is the level index shown in the first of the three select slots and moves in steps of
     * SEL_BT_NUM. selMax is the highest index that may be chosen, taken from the completed count
     * for the chosen difficulty.
     */
    static int selUp, selMax;

    // ◎ 游戏画面
    public static boolean gmOver, gmComplete;

    /**
     * The Gs.tick value at which the end-of-level pause stops. It is set 20 ticks ahead when Wld
     * reports a win or loss.
     */
    public static int gvFrozenTick;


    // ◎ 其它

    private static int[] last = new int[7];
    private static boolean wAlt, pAlt;
    private static StringBuffer sb = new StringBuffer( 32 );
    private static final int RESULT_TICK = 20;

    /**
     * Loads the new screen's images before its set-up runs, since the set-ups and painters draw
     * from viewImage and appImage. Each image is loaded only while null, so an IOException leaves
     * it null and the next setScr call tries again.
     */
    protected void setScr() {
        super.setScr();
        try {
            // ▼ 非 LOD 场景有 ui
            if(( Gs.getScrID() != LOD ) && ( viewImage == null ))
                viewImage = Image.createImage( "/res/app-ui.png" );
            if(( Gs.getScrID() != LOD ) && ( appImage == null ))
                appImage = Image.createImage( "/res/gm-ui.png" );
            if(( Gs.getScrID() == LOD ) && ( logo1Image == null ))
                logo1Image = Image.createImage( "/res/logo1.png" );
            if(( Gs.getScrID() == LOD ) && ( logo2Image == null ))
                logo2Image = Image.createImage( "/res/logo2.png" );
        } catch( IOException e ) {
        }

        // LOD and SET have no branch here.
        switch( Gs.getScrID() ) {
            case MM:
                setMM();
                break;
            case GV:
                setGV();
                break;
            case HLP:
                setHlp();
                break;
            case GUT:
                setGut();
                break;
            case SEL:
                setSel();
                break;
            case DIFF:
                setDiff();
                break;
            case GM:
                setGM();
                break;
        }
    }

    protected void clrScr() {
        super.clrScr();
    }

    /**
     * Runs the screen's logic first, then the base class hb, then Gs.clrCtCmd. The first exception
     * is printed and raises Gl.fatalErr; later ones are caught without printing.
     */
    public synchronized void hb() {
        try {
            hbCount++;
            switch( Gs.getScrID() ) {
                case LOD:
                    hbLod();
                    break;
                case MM:
                    hbMM();
                    break;
                case GV:
                    hbGV();
                    break;
                case SET:
                    hbSet();
                    break;
                case HLP:
                    hbHlp();
                    break;
                case GUT:
                    hbGut();
                    break;
                case SEL:
                    hbSel();
                    break;
                case DIFF:
                    hbDiff();
                    break;
                case GM:
                    hbGM();
                    break;
            }
            super.hb();
            Gs.clrCtCmd();
        } catch( Exception e ) {
            if( !Gl.fatalErr ) {
                System.err.println( e.toString() );
                Gl.fatalErr = true;
            }
        }
    }

    /**
     * Painters draw through Gs.g, which holds the Graphics only for the length of this call and is
     * set back to null afterwards.
     */
    public synchronized void paint( Graphics g ) {
        if( !Gl.enablePainting ) {
            return;
        }
        try {
            paintCount++;
            Gs.g = g;
            // Resetting the clip and undoing any translation lets the painters use absolute screen
            // coordinates whatever the previous draw left behind.
            g.setClip( 0, 0, Gl.sw, Gl.sh );
            g.translate( -g.getTranslateX(), -g.getTranslateY() );

            switch( Gs.getScrID() ) {
                case LOD:
                    paintLod();
                    break;
                case MM:
                    paintMM();
                    break;
                case GV:
                    paintGV();
                    break;
                case SET:
                    paintSet();
                    break;
                case HLP:
                    paintHlp();
                    break;
                case GUT:
                    paintGut();
                    break;
                case SEL:
                    paintSel();
                    break;
                case DIFF:
                    paintDiff();
                    break;
                case GM:
                    paintGM();
                    break;
            }
            super.paint( g );
            Gs.g = null;
        } catch( Exception e ) {
            if( !Gl.fatalErr ) {
                System.err.println( e.toString() );
                Gl.fatalErr = true;
            }
        }
    }

    // 主循环
    // 加载画面
    private static void hbLod() {
        // Input is drained and dropped so keys pressed during the logos do not reach the title
        // screen.
        while( Gs.getEvtNum() > 0 ) {
            Gs.getEvt( event );
        }

        // At tick 13 the logos are released and the app and world are initialised. A save is
        // written first when none can be resumed, so that Wld.load has data to read.
        if( Gs.tick == 13 ) {
            logo2Image = logo1Image = null;
            System.gc();
            Gl.initApp2();

            Wld.initApp();
            if( !Wld.canResume() ) Wld.save();
            Wld.load();

            Gs.switchScr( MM, Gl.UI_TPS, 0, 0 );
        }
    }

    /**
     * Ticks 0-9 show the first logo and ticks 10-12 the second logo with text. From tick 13 on,
     * nothing is drawn because hbLod has freed the images.
     */
    private static void paintLod() {
        if( Gs.tick >= 13 ) return;

        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.fillRect( 0, 0, Gl.sw, Gl.sh );

        if( Gs.tick < 10 ) {
            Gs.showFr( logo1Image, 64, 64, 0, 0,
                    90, 54, true );
        }
        else {
            Gs.g.setColor( 0xA8A8A8 );
            Gs.g.setFont( Gl.mf );
            Gs.g.drawString( "北辰游戏工作室", 64, 72, Graphics.TOP | Graphics.HCENTER );
            Gs.g.setFont( Gl.sf );
            Gs.g.drawString( "www.beichen.example", 64, 91, Graphics.TOP | Graphics.HCENTER );
            Gs.g.drawString( "SkyForge", 64, 106, Graphics.TOP | Graphics.HCENTER );

            Gs.showFr( logo2Image, 64, 37, 0, 0,
                    70, 54, true );
        }
    }


    // 设置画面
    private static void hbSet() {
    }

    private static void paintSet() {

    }

    /**
     * Builds the pause menu: three buttons at y 32, 60 and 88 (step 28), centred at x (Gl.sw - 70)
     * / 2, plus the right soft key as command 4, which opens help.
     */
    private static void setGM() {
        Gs.uiType = Gs.TEXT_UI;
        int btW = 70, btH = 24, span = 28;
        int btX = ( Gl.sw - btW ) / 2,
                btY = 32;

        Gs.addCt( new Gs.Bt( 1, "开始", btX, btY,
                btW, btH ));
        Gs.addCt( new Gs.Bt( 2, "继续", btX, btY + span,
                btW, btH ));
        Gs.addCt( new Gs.Bt( 3, "退出", btX, btY + span * 2,
                btW, btH ));

        Gs.regHk( 4, Gl.ACT_RSOFT );
    }

    private static void hbGM() {
        // Nothing is handled for the first three ticks. Events are not even cleared then, so they
        // wait until tick 3.
        if( Gs.tick < 3 ) return;

        Gs.clrEvt();
        if( Gs.ctHasCmd( 1 ) ) {
            // Start replays the current level from scratch. Continue sets Wld.resume so that setGV
            // keeps gmOver and gmComplete instead of resetting them.
            Gs.switchScr( GV, Gl.TPS, Wld.curMiss, Wld.isEasy );
        }
        else if( Gs.ctHasCmd( 2 ) ) {
            Wld.resume = true;
            Gs.switchScr( GV, Gl.TPS, Wld.curMiss, Wld.isEasy );
        }
        else if( Gs.ctHasCmd( 3 ) ) {
            Gs.switchScr( MM, Gl.UI_TPS, 0, 0 );
        }
        else if( Gs.ctHasCmd( 4 ) ) {
            // Help stores GM so its back key returns here.
            lastScr = GM;
            Gs.switchScr( HLP, Gl.UI_TPS, 0, 0 );
        }
    }

    private static void paintGM() {
        Gs.dirtyScr( 2, 0, 21, Gl.sh );
        Wld.paintUIBg( 1 );

        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.mf );
        // Text gets a drop shadow: a dark copy offset one pixel right and down is drawn first,
        // then the coloured copy on top. The level shown is curMiss + 1.
        Gs.g.setColor( 0 );
        Gs.g.drawString( "关卡" + ( Wld.curMiss + 1 ),
                65, 11,
                Graphics.HCENTER | Graphics.TOP );
        Gs.g.setColor( 0x00FF00 );
        Gs.g.drawString( "关卡" + ( Wld.curMiss + 1 ),
                64, 10, Graphics.HCENTER | Graphics.TOP );

        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.sf );
        Gs.g.setColor( 0 );
        // Label for the right soft key, which is bound to command 4.
        Gs.g.drawString( "帮助", 123, 116,
                Graphics.RIGHT | Graphics.TOP );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.drawString( "帮助", 122, 115,
                Graphics.RIGHT | Graphics.TOP );
    }

    // 标题画面
    private static void setMM() {
        // A non-zero viewParam1 (help and difficulty pass 1 when backing out) skips the
        // press-any-key state. Setting tick 20, the last slide frame, puts the buttons in their
        // final places so they become real at tick 21.
        Gs.uiType = Gs.TEXT_UI;
        mmState = 1;
        if( Gs.viewParam1 != 0 ) {
            mmState = 2;
            Gs.tick = 20;
        }
        for( int b = 0; b < 2; b++ ) aniBtY[ b ] = 0;
    }

    private static void hbMM() {
        switch( mmState ) {
            case 1:
                // Events in the first four ticks are thrown away. After that, any event leaves the
                // splash state, clears controls and commands, and restarts the tick for the slide.
                if( Gs.tick < 4 ) {
                    Gs.clrEvt();
                    break;
                }
                if( Gs.getEvtNum() > 0 ) {
                    Gs.clrCt();
                    Gs.clrEvt();
                    Gs.clrCtCmd();
                    Gs.dirtyScr();
                    mmState = 2;
                    Gs.tick = 0;
                }
                break;
            case 2: {
                // The dirty rectangle spans the whole travel of both buttons, from y 0 down to the
                // lower resting y of 102.
                Gs.dirtyScr( 29, 0, 70, aniBtOKY[ 0 ] );
                if( Gs.tick <= 20 ) {
                    int tick = Gs.tick;
                    for( int b = 0; b < 2; b++ ) {
                        // Slot b slides during ticks 10b to 10b+10. For example, slot 1 at tick 15
                        // gives 74 / 10 * 5 + 10 = 45 and snaps to 74 at tick 20. Integer division
                        // brings slot 0 to 100 at tick 9 before it snaps to 102 at tick 10.
                        if( tick >= 10 + 10 * b ) {
                            aniBtY[ b ] = aniBtOKY[ b ];
                        }
                        else if( tick >= 10 * b ) {
                            aniBtY[ b ] =
                                    ( aniBtOKY[ b ] / 10 * ( tick - 10 * b ) )
                                            + 10;
                        }
                        else {
                            aniBtY[ b ] = -100;
                        }
                    }
                    Gs.clrCtCmd();
                }
                else if( Gs.tick == 21 ) {
                    // At tick 21 the sliding images are replaced by real buttons at y 50 and 78,
                    // where the bgImg frames ended.
                    int btW = 70, btH = 24, span = 28;
                    int btX = ( Gl.sw - btW ) / 2,
                            btY = 50;

                    Gs.addCt( new Gs.Bt( 1, mmItem[ 0 ], btX, btY,
                            btW, btH ));
                    Gs.addCt( new Gs.Bt( 2, mmItem[ 1 ], btX, btY + span,
                            btW, btH ));
                    // The right soft key becomes command 3, which saves progress and ends the app.
                    Gs.regHk( 3, Gl.ACT_RSOFT );
                    mmState = 3;
                }
            }
            break;
            case 3: {
                Gs.clrEvt();
                if( Gs.ctHasCmd( 1 ) ) {
                    Gs.switchScr( DIFF, Gl.UI_TPS, 0, 0 );
                }
                else if( Gs.ctHasCmd( 2 ) ) {
                    lastScr = MM;
                    Gs.switchScr( HLP, Gl.UI_TPS, 0, 0 );
                }
                else if( Gs.ctHasCmd( 3 ) ) {
                    Wld.save();
                    Gl.gl.destroyApp( true );
                }
            }
            break;
        }
    }

    private static void paintMM() {
        // Here only the left strip is marked dirty, plus the blinking prompt area in state 1. hbMM
        // dirties the sliding band.
        Gs.dirtyScr( 6, 0, 25, Gl.sh );
        if( mmState == 1 )
            Gs.dirtyScr( 35, 105, 58, 13 );
        Wld.paintUIBg( 1 );

        switch( mmState ) {
            case 1: {
                Gs.showFr( viewImage, 64, 29, 0, 41,
                        116, 39, false );
                Gs.showFr( viewImage, 64, 85, 0, 0,
                        47, 40, false );
                // The prompt is visible for 14 of every 20 ticks, which makes it blink.
                if( Gs.tick % 20 < 14 ) {
                    Gs.showFr( appImage, 64, 111, 46, 0,
                            58, 13, false );
                }
                Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
            } break;
            case 2: {
                Gs.g.setFont( Gl.sf );
                for( int b = 0; b < 2; b++ ) {
                    // Each slot draws bgImg with its top 24 pixels above aniBtY, so the frame ends
                    // at aniBtY. Its shadowed label goes 18 pixels above aniBtY.
                    Gs.g.drawImage( Gs.bgImg, 64,
                            aniBtY[ b ] - 24,
                            Graphics.HCENTER | Graphics.TOP );
                    Gs.g.setColor( Gs.Bt.normal2C );
                    // Using 1 - b puts the first item on slot 1 (resting at 74) and the second on
                    // slot 0 (resting at 102), matching the order of the real buttons.
                    Gs.g.drawString( mmItem[ 1 - b ],
                            64 + 1,
                            aniBtY[ b ] - 12 - 6 + 1,
                            Graphics.HCENTER | Graphics.TOP );
                    Gs.g.setColor( Gs.Bt.normalC );
                    Gs.g.drawString( mmItem[ 1 - b ],
                            64,
                            aniBtY[ b ] - 12 - 6,
                            Graphics.HCENTER | Graphics.TOP );
                }
            } break;
            case 3: {
                String s = "阿里巴巴";
                Gs.g.setFont( Gl.mf );
                Gs.g.setColor( 0 );
                Gs.g.drawString( s, 64 + 1, 21,
                        Graphics.HCENTER | Graphics.TOP );
                Gs.g.setColor( 0x00FF00 );
                Gs.g.drawString( s, 64, 20,
                        Graphics.HCENTER | Graphics.TOP );

                s = "退出";

                Gs.g.setFont( Gl.sf );
                Gs.g.setColor( 0 );
                Gs.g.drawString( s, 123, 116,
                        Graphics.RIGHT | Graphics.TOP );
                Gs.g.setColor( 0xFFFFFF );
                Gs.g.drawString( s, 122, 115,
                        Graphics.RIGHT | Graphics.TOP );
            } break;
        }
    }

    // 帮助画面
    private static void setHlp() {
        // Two indicator images sit side by side at the bottom, taken from viewImage at 117,0 and
        // 117,11. Control 0 starts hidden because page 0 has no earlier page. Up, down and right
        // soft are bound to commands 0, 1 and 2.
        Gs.uiType = Gs.GRAPH_UI;
        helpPage = 0;
        Gs.Ct ct;
        ct = new Gs.Stat( 0, viewImage, 52, 115, 7, 11, 117, 0 );
        Gs.addCt( ct ); ct.sf( Gs.Ct.HIDE );
        Gs.addCt( new Gs.Stat( 1, viewImage, 61, 115, 7, 11, 117, 11 ));

        Gs.regHk( 0, Gl.ACT_UP );
        Gs.regHk( 1, Gl.ACT_DN );
        Gs.regHk( 2, Gl.ACT_RSOFT );
    }

    private static void hbHlp() {
        Gs.clrEvt();
        // Page changes are clamped so the page stays within 0..HELP_PAGE-1.
        if( Gs.ctHasCmd( 0 ) && ( helpPage > 0 ) ) helpPage--;
        if( Gs.ctHasCmd( 1 ) && ( helpPage < HELP_PAGE - 1 ) ) helpPage++;
        if( Gs.ctHasCmd( 2 ) ) {
            // Returning passes 1 so the title screen skips its intro. setGM does not read
            // viewParam1.
            Gs.switchScr( lastScr, Gl.UI_TPS, 1, 0 );
            return;
        }

        // Indicator 0 hides on the first page and indicator 1 on the last, so each shows only
        // while its command can still change the page.
        if( helpPage == 0 ) Gs.getCt( 0 ).sf( Gs.Ct.HIDE );
        else Gs.getCt( 0 ).cf( Gs.Ct.HIDE );
        if( helpPage == HELP_PAGE - 1 ) Gs.getCt( 1 ).sf( Gs.Ct.HIDE );
        else Gs.getCt( 1 ).cf( Gs.Ct.HIDE );
    }

    private static void paintHlp() {
        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setColor( 0 );
        Gs.g.fillRect( 0, 0, Gl.sw, Gl.sh );

        // The page table is rebuilt on every paint and indexed by helpPage. Entry 0 is the heading
        // and the rest are body lines.
        String[] help = new String[][]{
                {
                        "== 控制  ==",
                        "移动：方向键",
                        "物品：确认键",
                        "物品选择：方向键", "＝＝＝",
                        "使用物品：确认键",
                        "右软键放回",
                },
                {
                        "== 控制  ==",
                        "已选物品",
                        "1-7键可以直接",
                        "选取物品"
                },
                {
                        "== 物品 ==",
                        "镜子：它可以折射",
                        "火柱",
                        "魔杖：", "它可以改变怪物和",
                        "镜子的方向。", " "
                },
                {
                        "== 物品 ==",
                        "炸弹：", "需要火来引爆。",
                        "火把：", "用它来溶化冰。",
                        "水：", "泼到人物身上后就"
                },
                {
                        "== 物品 ==",
                        "可以安全地通过火",
                        "柱。"
                },
                {
                        "== 关于== ",
                        "SkyForge出品",
                        "Ming Hao汉化",
                        "感谢阿福及星河翻",
                        "译小组的热心帮",
                        "助。", " ",
                },
        }[ helpPage ];
        Gs.g.setFont( Gl.mf );
        Gs.g.setColor( 0x003000 );
        Gs.g.drawString( help[ 0 ],
                65, 9, Graphics.HCENTER | Graphics.TOP );
        Gs.g.setColor( 0x00FF00 );
        Gs.g.drawString( help[ 0 ],
                64, 8, Graphics.HCENTER | Graphics.TOP );

        Gs.g.setFont( Gl.sf );
        // Body line n is drawn at y 25 + 14 * (n - 1). The longest pages have six body lines, so
        // their last line sits at y 95.
        for( int line = 1; line < help.length; line++ ) {
            Gs.g.setColor( 0x303030 );
            Gs.g.drawString( help[ line ],
                    9, 26 + 14 * ( line - 1 ),
                    Graphics.LEFT | Graphics.TOP );
            Gs.g.setColor( 0xFFFFFF );
            Gs.g.drawString( help[ line ],
                    8, 25 + 14 * ( line - 1 ),
                    Graphics.LEFT | Graphics.TOP );
        }

        Gs.g.setColor( 0x303030 );
        // Label for the right soft key, which returns to lastScr.
        Gs.g.drawString( "返回", 123, 116,
                Graphics.RIGHT | Graphics.TOP );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.drawString( "返回", 122, 115,
                Graphics.RIGHT | Graphics.TOP );
    }

    // 剧情
    static String[][] hotGut;

    /**
     * Picks story gut[curMiss + 1] and restarts the reveal at the first character of its first
     * page. The right soft key (command 0) skips the whole story.
     */
    private static void setGut() {
        hotGut = gut[ Wld.curMiss + 1 ];
        gutPageNum = hotGut.length;
        Gs.regHk( 0, Gl.ACT_RSOFT );
        gutPage = gutLine = gutChar = 0;
    }

    private static void hbGut() {
        String[] txt = hotGut[ gutPage ];

        // A skip goes straight on: to the next level, or after the last level to the loading
        // screen with param 1.
        if( Gs.ctHasCmd( 0 ) ) {
            gutPage = gutPageNum;
            if( Wld.curMiss < Wld.MISS_NUM - 1 ) {
                Gs.switchScr( GV, Gl.TPS, Wld.curMiss + 1, Wld.isEasy );
            }
            else {
                Gs.switchScr( LOD, Gl.UI_TPS, 1, 0 );
            }
            return;
        }

        // ▼ 取出事件，直到遇到按键事件
        boolean keyDown = false;
        // Events are drained only up to the first key press. Any events after it stay queued for
        // the next tick.
        while( Gs.getEvtNum() > 0 ) {
            Gs.getEvt( event );
            if( event[ 0 ] == Gs.KEY_PRESS ) {
                keyDown = true;
                break;
            }
        }
        if( keyDown ) {
            // A press on a fully shown page turns to the next page, or, past the last page, leaves
            // the story the same way a skip does. A press on a partly shown page reveals the rest
            // of it at once.
            Gs.dirtyScr();
            // ▼ 已到段落尾则翻页，否则跳到段落尾
            if( ( gutLine == txt.length - 1 ) &&
                    ( gutChar == txt[ gutLine ].length() - 1 ) ) {
                gutPage++;
                gutLine = gutChar = 0;

                // ▼ 最后一页，即已看结束
                if( gutPage > gutPageNum - 1 ) {
                    if( Wld.curMiss < Wld.MISS_NUM - 1 ) {
                        Gs.switchScr( GV, Gl.TPS, Wld.curMiss + 1, Wld.isEasy );
                    }
                    else {
                        Gs.switchScr( LOD, Gl.UI_TPS, 1, 0 );
                    }
                }
            }
            else {
                gutLine = txt.length - 1;
                gutChar = txt[ gutLine ].length() - 1;
            }
            return;
        }

        // Once the page is fully shown, nothing changes until a key press.
        if( ( gutLine == txt.length - 1 ) &&
                ( gutChar == txt[ gutLine ].length() - 1 ) )
            return;

        // Text advances one character every second tick, so a 9-character line needs 8 steps,
        // about 16 ticks, after its first character appears.
        if( Gs.tick % 2 != 0 ) return;
        // gutChar is the index of the last visible character. When a line is complete, the next
        // step moves to the next line with its first character already showing.
        if( gutChar < txt[ gutLine ].length() - 1 ) gutChar++;
        else {
            if( gutLine < txt.length - 1 ) {
                gutLine++;
                gutChar = 0;
            }
        }

        // Only the current line's band is marked dirty, so paintGut redraws just that line.
        Gs.dirtyScr( GUT_LF,
                GUT_UP + GUT_SPAN * gutLine,
                GUT_WID, GUT_SPAN );
    }

    private static void paintGut() {
        String[] txt = hotGut[ gutPage ];

        // The portrait comes from gutIcon at the same story and page as the text.
        int icon = gutIcon[ Wld.curMiss + 1 ][ gutPage ];

        int fw = 29, fh = 40;

        Wld.paintUIBg( 1 );

        // Icons 1 and 2 use 29-wide frames at source x 0 and 29, and icon 3 takes a 58-wide frame
        // from x 58. The portrait is redrawn only when its area is dirty.
        if( icon == 3 ) fw *= 2;
        if( icon > 0 && Gs.isDirty( 64 - fw / 2, 14, fw, fh ))
            Gs.showFr( viewImage, 64, 14 + fh / 2,
                    ( icon - 1 ) * 29, 0, fw, fh, true );

        // ▼ 逐行绘制已显示的剧情文字
        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        {
            // Lines before the current one are drawn whole, and the current line is cut to gutChar
            // + 1 characters. Lines outside the dirty area are skipped.
            for( int line = 0; line <= gutLine; line++ ) {
                if( !Gs.isDirty( GUT_LF,
                        GUT_UP + GUT_SPAN * line,
                        GUT_WID, GUT_SPAN ) ) continue;
                int length = txt[ line ].length();
                if( line == gutLine ) length = gutChar + 1;

                Gs.g.setColor( 0xFFFFFF );
                Gs.g.setFont( Gl.sf );
                Gs.g.drawString( txt[ line ].substring( 0, length ),
                        GUT_LF, GUT_UP + GUT_SPAN * line,
                        Graphics.LEFT | Graphics.TOP );
            }
        }

        // Slices of bgImg frame the portrait area: a top strip, three 18-pixel segments down each
        // side, and a bottom strip.
        Gs.showFr( Gs.bgImg, 64, 3,
                0, 0, 70, 3, false );
        for( int j = 0; j < 3; j++ ) {
            Gs.showFr( Gs.bgImg, 31, 11 + 18 * j,
                    0, 3, 3, 18, false );
            Gs.showFr( Gs.bgImg, 97, 11 + 18 * j,
                    67, 3, 3, 18, false );
        }
        Gs.showFr( Gs.bgImg, 64, 55,
                0, 21, 70, 3, false );

        Gs.g.setFont( Gl.sf );
        Gs.g.setColor( 0x303030 );
        Gs.g.drawString( "跳过", 123, 116,
                Graphics.RIGHT | Graphics.TOP );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.drawString( "跳过", 122, 115,
                Graphics.RIGHT | Graphics.TOP );

        // The indicator slot is cleared to black on each paint. The end-of-page mark is drawn into
        // it only once the page is fully shown.
        Gs.g.setColor( 0 );
        Gs.g.fillRect( 61, 117, 7, 11 );

        // ▼ 到头了…
        if(( gutLine != txt.length - 1 ) ||
                ( gutChar != txt[ gutLine ].length() - 1 ) ) return;
        Gs.showFr( viewImage, 64, 118, 117, 0, 7, 11, true );
    }

    // 难度选择
    private static void setDiff() {
        // Two buttons choose the difficulty, and the right soft key is command 3, which goes back.
        Gs.uiType = Gs.TEXT_UI;

        int btW = 70, btH = 24, span = 28;
        int btX = ( Gl.sw - btW ) / 2,
                btY = 50;

        Gs.addCt( new Gs.Bt( 1, "简单", btX, btY,
                btW, btH ));
        Gs.addCt( new Gs.Bt( 2, "一般", btX, btY + span,
                btW, btH ));

        Gs.regHk( 3, Gl.ACT_RSOFT );
    }

    private static void hbDiff() {
        if( Gs.ctHasCmd( 1 ) ) {
            // isEasy is 1 for easy and 0 for normal. The completed count for that difficulty is
            // passed on as the highest selectable level index.
            Wld.isEasy = 1;
            Gs.switchScr( SEL, Gl.UI_TPS, Wld.easyCompleted, 0 );
        }
        else if( Gs.ctHasCmd( 2 ) ) {
            Wld.isEasy = 0;
            Gs.switchScr( SEL, Gl.UI_TPS, Wld.hardCompleted, 0 );
        }
        else if( Gs.ctHasCmd( 3 ) ) {
            // Backing out passes 1 so the title screen skips its intro.
            Gs.switchScr( MM, Gl.UI_TPS, 1, 0 );
        }
    }

    private static void paintDiff() {
        Gs.dirtyScr( 2, 0, 21, Gl.sh );
        Wld.paintUIBg( 1 );

        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.mf );
        Gs.g.setColor( 0 );
        Gs.g.drawString( "选择关卡",
                65, 21,
                Graphics.HCENTER | Graphics.TOP );
        Gs.g.setColor( 0x00FF00 );
        Gs.g.drawString( "选择关卡",
                64, 20, Graphics.HCENTER | Graphics.TOP );

        String s = "退出";
        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.sf );
        Gs.g.setColor( 0 );
        Gs.g.drawString( s, 123, 116,
                Graphics.RIGHT | Graphics.TOP );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.drawString( s, 122, 115,
                Graphics.RIGHT | Graphics.TOP );
    }

    // 关卡选择
    private static void setSel() {
        // Three buttons act as a window onto the level list starting at selUp. updateSelBt fills
        // in their labels and state before focus goes to the first one.
        Gs.uiType = Gs.GRAPH_UI;

        selMax = Gs.viewParam1;
        selUp = 0;

        int btW = 70, btH = 24, span = 28;
        int btX = ( Gl.sw - btW ) / 2,
                btY = 32;

        Gs.addCt( new Gs.Bt( 0, "", btX, btY, btW, btH ));
        Gs.addCt( new Gs.Bt( 1, "", btX, btY + span, btW, btH ));
        Gs.addCt( new Gs.Bt( 2, "", btX, btY + span * 2, btW, btH ));

        Gs.regHk( 3, Gl.ACT_RSOFT );
        updateSelBt();
        Gs.requestFocus( 0 );
    }

    /**
     * Slot s shows level index selUp + s. Slots past the last level are hidden and those beyond
     * selMax are disabled. With selUp 3 and selMax 4, for example, indices 3 and 4 (labels 关卡4 and
     * 关卡5) are enabled and index 5 is disabled if it exists.
     */
    private static void updateSelBt() {
        for( int slot = 0; slot < SEL_BT_NUM; slot++ ) {
            Gs.Bt ct = (Gs.Bt) Gs.getCt( slot );
            int idx = slot + selUp;
            if( idx > Wld.MISS_NUM - 1 ) ct.sf( Gs.Ct.HIDE );
            else {
                ct.cf( Gs.Ct.HIDE );
                if( idx > selMax ) ct.sf( Gs.Ct.DISABLE );
                else ct.cf( Gs.Ct.DISABLE );

                ct.setLabel( "关卡" + ( idx + 1 ) );
            }
        }
    }

    private static void hbSel() {
        int focusSubs = Gs.focusSubs;
        int sel = focusSubs + selUp;

        if( Gs.ctHasCmd( 3 ) ) {
            Gs.switchScr( DIFF, Gl.UI_TPS, 0, 0 );
        }

        // Events are consumed one per pass until the queue is empty, and only key releases act.
        // focusSubs and sel are re-read from Gs.focusSubs on each pass.
        do {
            focusSubs = Gs.focusSubs;
            sel = focusSubs + selUp;
            if( Gs.getEvtNum() <= 0 ) break;
            Gs.getEvt( event );
            if( event[ 0 ] != Gs.KEY_RELEASE ) continue;
            switch( event[ 1 ] ) {
                // Up moves focus within the window. From the top slot, when an earlier window
                // exists, it pages back three levels and focuses the bottom slot.
                case Gl.ACT_UP:
                    if( focusSubs > 0 ) {
                        focusSubs--;
                        Gs.requestFocus( focusSubs );
                    }
                    else if( selUp > 0 ) {
                        selUp -= SEL_BT_NUM;
                        updateSelBt();
                        Gs.requestFocus( 2 );
                    }
                    break;
                case Gl.ACT_DN:
                    // Down is refused when the next index would pass selMax; for example, selMax 4
                    // with sel 4 gives 5, and nothing moves. From the bottom slot it pages forward
                    // three levels and focuses the top slot, but only when the next window starts
                    // below MISS_NUM.
                    sel++;
                    if( sel > selMax ) break;
                    if( focusSubs < 2 ) focusSubs++;
                    else {
                        if( selUp + SEL_BT_NUM < Wld.MISS_NUM ) {
                            selUp += SEL_BT_NUM;
                            updateSelBt();
                            focusSubs = 0;
                        }
                    }
                    Gs.requestFocus( focusSubs );
                    break;
                case Gl.ACT_OK:
                    // curMiss becomes sel - 1 because the story screen shows gut[curMiss + 1] and
                    // then starts level curMiss + 1. Choosing index 0 therefore plays the opening
                    // story and then level 0.
                    Wld.curMiss = sel - 1;
                    Gs.switchScr( GUT, Gl.UI_TPS, 0, 0 );
                    break;
            }
        } while( true );
    }

    private static void paintSel() {
        Gs.dirtyScr( 2, 0, 21, Gl.sh );
        Wld.paintUIBg( 1 );

        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.mf );
        Gs.g.setColor( 0 );
        Gs.g.drawString( "选择关卡",
                65, 11,
                Graphics.HCENTER | Graphics.TOP );
        Gs.g.setColor( 0x00FF00 );
        Gs.g.drawString( "选择关卡",
                64, 10, Graphics.HCENTER | Graphics.TOP );

        String s = "退出";
        Gs.g.setClip( 0, 0, Gl.sw, Gl.sh );
        Gs.g.setFont( Gl.sf );
        Gs.g.setColor( 0 );
        Gs.g.drawString( s, 123, 116,
                Graphics.RIGHT | Graphics.TOP );
        Gs.g.setColor( 0xFFFFFF );
        Gs.g.drawString( s, 122, 115,
                Graphics.RIGHT | Graphics.TOP );
    }

    // 游戏画面
    private static void setGV() {
        // Wld's UI image slot falls back to appImage when it is empty. gmOver and gmComplete are
        // reset unless play resumes from the pause menu. Wld.setGame then receives the level and
        // difficulty passed to switchScr.
        Gs.uiType = Gs.GRAPH_UI;
        Wld.initGraphics();
        if( Wld.gmImg[ Wld.iUI ] == null ) Wld.gmImg[ Wld.iUI ] = appImage;

        if( !Wld.resume ) {
            gmOver = false;
            gmComplete = false;
        }
        Wld.setGame( Gs.viewParam1, Gs.viewParam2 );
    }

    private static final void hbGV() {
        totalTick++;
        totalMs += Gl.tickMs;

        // Input is read only while the level is live. A false result means the screen has already
        // switched to the pause menu, so the rest of the tick is skipped.
        if( !gmOver && !gmComplete ) if( !handleInputGV() ) return;

        // ▼ 如果游戏结束…
        if( gmOver || gmComplete ) {
            // For 20 ticks after a win or loss, the world keeps ticking. While at least 12 of
            // those ticks remain (elapsed 0..8), the 14-high band at y 50 is redrawn for the
            // sliding result pieces painted by paintGV.
            if( Gs.tick < gvFrozenTick ) {
                Wld.hb();

                if( Wld.tick == 20 )
                    Gs.dirtyScr( 28, 50, 72, 44 );

                if( ( gmOver || gmComplete ) &&
                        ( ( gvFrozenTick - Gs.tick ) >= 12 ) )
                    Gs.dirtyScr( 0, 50, Gl.sw, 14 );

                // Another fail or win during the pause restarts the 20-tick wait. Clearing
                // Wld.fail and Wld.win makes each report count once.
                if( Wld.fail ) {
                    gvFrozenTick = Gs.tick + 20;
                    gmOver = true;
                    Wld.fail = false;
                }
                if( Wld.win ) {
                    gvFrozenTick = Gs.tick + 20;
                    gmComplete = true;
                    Wld.win = false;
                }
                return;
            }

            // After the pause, a win raises the completed count for the current difficulty to
            // curMiss + 1, but only when this level was the furthest reached; it then saves, frees
            // the level images and shows the next story. The last level skips the count update and
            // the save. A loss restarts the same level.
            if( gmComplete ) {
                if( Wld.curMiss < Wld.MISS_NUM - 1 ) {
                    if( ( Wld.isEasy != 0 ) &&
                            ( Wld.easyCompleted <= Wld.curMiss ) )
                        Wld.easyCompleted = Wld.curMiss + 1;
                    if( ( Wld.isEasy == 0 ) &&
                            ( Wld.hardCompleted <= Wld.curMiss ) )
                        Wld.hardCompleted = Wld.curMiss + 1;

                    Wld.save();
                }
                Wld.img2null();
                Gs.switchScr( GUT, Gl.TPS, 0, Wld.isEasy );
            }
            else {
                Gs.switchScr( GV, Gl.TPS, Wld.curMiss, Wld.isEasy );
            }
            return;
        }

        // In live play the world ticks, and at world tick 20 the level banner's area is dirtied so
        // the banner is erased. A win or fail starts the 20-tick pause.
        Wld.hb();

        // ▼ 游戏开始时…
        if( Wld.tick == 20 ) Gs.dirtyScr( 28, 50, 72, 44 );

        // ▼ 游戏结束…
        if( ( gmOver || gmComplete ) && ( gvFrozenTick - Gs.tick ) >= 12 )
            Gs.dirtyScr( 0, 50, Gl.sw, 14 );
        if( Wld.fail ) {
            gvFrozenTick = Gs.tick + 20;
            gmOver = true;
            Wld.fail = false;
        }
        if( Wld.win ) {
            gvFrozenTick = Gs.tick + 20;
            gmComplete = true;
            Wld.win = false;
        }
    }

    /**
     * Pressing a direction acts at once and sets that key's repeat tick two ahead. The loop after
     * the queue then repeats directions while Gs.actDn is set. Pressed at tick 10, actDnTick is
     * 12, so ticks 10 to 12 are skipped and repeats fire at 13, 14 and onward.
     */
    private static final boolean handleInputGV() {
        while( true ) {
            if( Gs.getEvtNum() <= 0 ) break;
            Gs.getEvt( event );
            switch( event[ 0 ] ) {
                case Gs.KEY_PRESS: {
                    int key = event[ 1 ];
                    // Direction keys are checked as the range ACT_LF..ACT_DN and number keys as
                    // ACT_0..ACT_7. The same range drives the repeat loop and indexes actDnTick.
                    if(( key >= Gl.ACT_LF ) && ( key <= Gl.ACT_DN )) {
                        Gs.actDnTick[ key ] = Gs.tick + 2;
                        Wld.userAct( key );
                    }
                    else if(( key >= Gl.ACT_0 ) && ( key <= Gl.ACT_7 )) {
                        Wld.userAct( key );
                    }
                    else if( key == Gl.ACT_OK ) {
                        Wld.userAct( key );
                    }
                    else if( key == Gl.ACT_RSOFT ) {
                        // The right soft key goes to the world while a tool state is active.
                        // Otherwise it frees the level images and opens the pause menu, returning
                        // false so that hbGV stops for this tick.
                        if( Wld.toolState > 0 ) Wld.userAct( key );
                        // ▼ 返回游戏菜单
                        else {
                            Wld.img2null();
                            Gs.switchScr( GM, Gl.UI_TPS, 0, Wld.isEasy );
                            return false;
                        }
                    }
                } break;
            }
        }
        for( int key = Gl.ACT_LF; key <= Gl.ACT_DN; key++ ) {
            if( Gs.actDn[ key ] ) {
                if( Gs.tick - Gs.actDnTick[ key ] < 1 ) continue;
                Wld.userAct( key );
                Gs.actDnTick[ key ] = Gs.tick;
            }
        }
        return true;
    }

    private static final void paintGV() {
        Graphics g = Gs.g;
        Wld.paint();

        // ▼ 显示“关卡 XX”
        if( Wld.tick < 20 ) {
            // The banner shows during the first 20 world ticks, and only when curMiss + 1 is below
            // 10.
            g.setFont( Gl.mf );
            if( Wld.curMiss + 1 < 10 ) {
                String s = "关卡" + ( Wld.curMiss + 1 );
                g.setColor( 0 );
                g.drawString( s, 64, 57, Graphics.HCENTER | Graphics.TOP );
                g.setColor( 0xFFFFFF );
                g.drawString( s, 63, 56,
                        Graphics.HCENTER | Graphics.TOP );
            }
        }

        if( gmOver || gmComplete ) {
            // elapsed counts ticks since the win or loss. The pieces slide in 12 pixels per tick:
            // shift runs 2, 14, ... 62 for elapsed 0..5, then 59 at 6 and 60 from 7 on, a small
            // overshoot before settling.
            int elapsed = 20 - ( gvFrozenTick - Gs.tick );

            int top = 17, h = 13, step = 12;
            int shift = elapsed * step + 2;
            if( elapsed == 6 ) shift = 5 * step - 1;
            if( elapsed >= 7 ) shift = 5 * step;

            // ▼ 左右两段结果图素从两侧向中间移入
            int sLeft, sWid1, sRight, sWid2;
            // Both results take a left and a right piece from row 17, 13 high, of the UI sheet.
            // Win pieces start at source x 0 and 31, loss pieces at 65 and 96.
            if( gmComplete ) {
                sLeft = 0;
                sWid1 = 31;
                sRight = 31;
                sWid2 = 34;
            }
            else {
                sLeft = 65;
                sWid1 = 31;
                sRight = 96;
                sWid2 = 36;
            }
            // The left piece is centred at shift - sWid1 / 2, so a settled 31-wide win piece is
            // centred at x 45. The right piece mirrors it, measured in from Gl.sw.
            Gs.sShowFr( Wld.gmImg[ Wld.iUI ], 0 + shift - sWid1 / 2, 60 + h / 2,
                    sLeft, top, sWid1, h, true );
            Gs.sShowFr( Wld.gmImg[ Wld.iUI ], Gl.sw - shift + sWid2 / 2, 60 + h / 2,
                    sRight, top, sWid2, h, true );
        }
    }
}
