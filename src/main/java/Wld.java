/*
 * Runs the board of a small MIDP puzzle game: a tile map in sprMap, a pool of Spr objects for
 * roles, tools, beasts and effects, beams traced from beasts through glasses, a tool bar, view
 * scrolling, dirty-rectangle painting and a progress record in RMS. setGame resets state and calls
 * loadMiss, which parses a level file into sprMap and creates sprites. Each tick, hb advances the
 * game-state timers, rebuilds light when lightChanged is set, then steps every live sprite, which
 * may spawn, move or delete sprites and change gmState. userAct turns key actions into role moves
 * or tool choice and use, and paint draws floor, beams, sprites and tool bar in that order.
 */
import JGP.Gl;
import JGP.Gs;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Wld {

		/**
		 * TW is the tile size in pixels; t2p, p2t and all board layout below step in units of it.
		 */
		public static final int MISS_NUM=10,TW=17;
		/**
		 * Maximum board size; sprMap and dooMap use WLD_WID as row stride even for a narrower
		 * level, and keep one spare row.
		 */
		public static final int WLD_WID=17,WLD_HI=12,TILE_KIND=3;
		public static boolean resume=false;
		public static int gmMode;
		/**
		 * curMiss selects /res/<curMiss>.pgt and isEasy nonzero adds the EASY tools; the two
		 * completed counts are kept in bytes 1 and 2 of the record.
		 */
		public static int curMiss,isEasy,easyCompleted,hardCompleted;
		/**
		 * Size and floor-tile column of the loaded level; board loops stop at these bounds rather
		 * than at the array size.
		 */
		private static int wldWid,wldHi,tileKind;
		
		// each cell: (sprite<<24)|(light<<16)|(fx sprite<<8)|kind
		private static int[]	sprMap=new int[WLD_WID*(WLD_HI+1)];
		/**
		 * Per-cell decoration for empty cells, written by loadMiss: a kind at bit 0 and two sizes
		 * at bits 8 and 16.
		 */
		private static int[]	dooMap=new int[WLD_WID*(WLD_HI+1)];
		
		public static final int L_BLOCK=1,L_TOLU=2,L_TORD=3;

		/**
		 * gmState values; gmData counts ticks since the state was last set, and Wld.hb uses it to
		 * time the lose, seize and win phases.
		 */
		public static final int GS_ROLE_STAND=1,GS_ROLE_MOVING=2,GS_ROLE_FREEZE=3,GS_LOSE=4,GS_HAPPY=5,GS_WIN=6;
		public static int tick,gmState,gmData;
		/**
		 * Set by Wld.hb once the lose or win phase has lasted long enough.
		 */
		public static boolean win,fail;

		/**
		 * Kind numbers form ranges used by range checks: buildings, roles, placeable tools and
		 * beasts, effects, then tool icons; each *_NULL equals the first member of its range.
		 */
		public static final int SPR_NULL=0;
		/**
		 * Floor kind: a role finishing a step onto it freezes, and paintBg overlays the ice tile.
		 */
		public static final int ICE=1;
		
		public static final int DOO_NULL=2;
		public static final int ARAB_HOUSE1=2,ARAB_HOUSE2=3,STONE_HOUSE=4,WOOD_HOUSE=5;
		public static final int COCO_TREE=6,ROUND_TREE=7,FRUIT_TREE=8,HILL=9;
		public static final int DOO_END=9;
		
		public static final int ROLE_NULL=10;
		public static final int BABA=10,ROBBER=11;
		public static final int ROLE_END=11;
		
		/**
		 * A tool kind minus TOOL_NULL is its column in the tool sheet; an icon kind minus
		 * TOOL_ICON_NULL plus TOOL_NULL is the tool it places.
		 */
		public static final int TOOL_NULL=12,L_GLASS=12,R_GLASS=13,L_WRENCH=14,R_WRENCH=15,BOMB=16,BUCKET=17,TORCH=18;
		/**
		 * Beasts run left, up, right, down, so kind minus L_BEAST plus 1 gives the direction 1..4
		 * used by the beam code and the wrenches.
		 */
		public static final int L_BEAST=19,U_BEAST=20,R_BEAST=21,D_BEAST=22,MOVER=23,TOOL_END=23;
	
		/**
		 * BODY is the last kind that owns a cell's sprite byte; SPARK, BOMB_SMOKE and FIRE live in
		 * the cell's effect list.
		 */
		public static final int FX_NULL=24,BODY=24,SPARK=25,BOMB_SMOKE=26,FX_END=26;
	
		public static final int TOOL_ICON_NULL=27,MOVER_ICON=38,TOOL_ICON_END=38;

		/**
		 * SPR_END fills every cell outside the loaded level, so beams and bomb smoke stop there.
		 */
		public static final int FIRE=39,SPR_END=40;
	
		/**
		 * Character i of this string is the level-file symbol for kind i; getChKind searches it.
		 */
		public static String  sprStr="."+"a12563784bcefghijklurd"+"----"+"EFGHIJKLURD"
									 +"--";
		public static char[]	sprChar;
		public static final int[] sprG={0,1,2,2,2,2,2,2,2,2,3,5, 7,7,7,7,7,7,7,7,7,7,7,	6,9,10,7,7,7,7,7,7,7,7,7,7,7,8};
	
		/**
		 * load, save and canResume treat only records of exactly recSize bytes as progress
		 * records.
		 */
		private static String recName="game";
		private static int recSize=3;
		
		/**
		 * Indices into gmImg; initGraphics loads iMAP through iTOOL from imgName.
		 */
		public  static final int iMAP=1,iDOO=2,iROLE=3,iTOOL=4,iUI=5,iNUM=6;
		public 		 static final String[] imgName={"","gm-map.png","gm-doo.png","gm-role.png","gm-tool.png"};
		public  static Image[] gmImg=new Image[iNUM];
		/**
		 * Frame ids: drawCode holds one in its upper byte and a frame number in its low byte, and
		 * the tables below give per id the image slot, source x and y of frame 0, frame width and
		 * height, and an upward draw offset.
		 */
		public 		 static final int gMAP=1,gDOO=2,gBABA=3,gWET_BABA=4,gROBBER=5,gBODY=6,gTOOL=7,gFIRE=8,
																gSPARK=9,gSMOKE=10,gHLIGHT=11,gVLIGHT=12,gGLASS_BROKEN=13,gHAPPY=14,
																gFREEZE=15,gFLOWER=16,gMOVER=17,gNUM=18;
		public 		 static final int[] gImgID={0,1,2,3,3,3,3,4,4, 4,4,4,4,4,3,3,1,4};
		/**
		 * Frame n of id g is cut at x gL[g]+n*gW[g]; e.g. robber frame 2 starts at 66+2*17=100.
		 */
		public 		 static		 int[]		gL	 ={0,0,0,0,0,66,0,0,236,223,175,176,223,0, 188,134,0,105};
		public 		 static		 int[]		gU	 ={0,0,0,0,0,25,25,0,36, 34, 21, 43, 25,25, 25, 25, 17,0};
		public 		 static		 int[]		gW	 ={0,17,17,17,17,17,22,17,12,5,  21,  9,  5,29,  17, 18, 0, 17};
		public 		 static		 int[]		gH	 ={0,17,27,25,25,25,25,21,18,5,  21,  5,  9,28,  25, 29, 0, 17};
		/**
		 * gcH lifts a frame above the cell centre so tall pictures stand on their tile; paint and
		 * dirtyFr subtract it from y.
		 */
		public 		 static		 int[]		gcH =	{0,4, 5, 4, 4, 4, 4, 2, 0, 	0, 0, 0, 0,  5,  4, 6, 0, 0};
		
		public static final int SS_NORMAL=0;
		/**
		 * Sprite states, kept in cask bits 8-15; each state change writes the state with the
		 * counter bits cleared.
		 */
		public static final int SS_WALK=1,SS_HAPPY=2,SS_DYING=3,SS_FAIL=4,SS_FREEZE=5;
		
		/**
		 * Pool size; slot 0 stays empty so a zero sprite byte in sprMap means no sprite.
		 */
		private static       int SPR_NUM=36;
		private static final int frame=4;
		
		/**
		 * One pooled board object; subs is its own pool index and the value stored in sprMap.
		 */
		static class Spr{
			// cask: (cell<<24)|(counter<<16)|(state<<8)|kind
			public int	cask;		
			public int	subs;		
			/**
			 * Frame id times 256 plus frame number currently shown; 0 means nothing drawn yet.
			 */
			public int	drawCode;
			/**
			 * For fire only: vertical offset in the upper 16 bits, horizontal in the lower; -1
			 * means no offset.
			 */
			public int	jitter;  		 
			/**
			 * Next effect on the same cell, 0 ending the list; unused by ground sprites.
			 */
			public int	nextFx;  		 
			/**
			 * Asks paint to mark its new area for redraw once after a change.
			 */
			public boolean	dirty;  
			
			/**
			 * Takes the lowest free slot above 0, marks it alive and newborn, and links it into
			 * sprMap: a ground sprite sets the cell's top byte, an effect becomes the head of the
			 * cell's effect list with nextFx keeping the old head.
			 */
			public static Spr newSpr(int kind,int sp){
				int	i;
				for(i=1;i<SPR_NUM;i++)
					if(!sprAlive[i]) break;
				bornSpr[i]=true;
				sprAlive[i]=true;
				Spr 	spr=allSpr[i];
				spr.init(kind,sp);
				if(spr.isGrdSpr()){
					sprMap[sp]|=(i<<24);
				}else{
					spr.nextFx=(sprMap[sp]>>8)&0xff;
					sprMap[sp]=(sprMap[sp]&0xffff00ff)+(i<<8);
				}
				return	spr;
			}
			/**
			 * Unlinks the sprite from its cell, marks its last drawn area dirty and frees the
			 * slot. An effect that is not the head is found by walking nextFx from the head; its
			 * predecessor nxt then skips over it.
			 */
			public static void delSpr(int subs){
				Spr	spr=allSpr[subs];
				int sp=spr.cask>>>24;
				int sprKind=sprMap[sp];
				
				int fx=(sprKind>>8)&0xff,nxt=0;
				if(spr.isGrdSpr()){
					sprMap[sp]&=0x00ffffff;
				}else{
					if(fx!=subs){
						while(fx!=subs){
							nxt=fx;
							fx=allSpr[nxt].nextFx;
						}
						allSpr[nxt].nextFx=spr.nextFx;
					}else
						sprMap[sp]=(sprKind&0xffff00ff)+(spr.nextFx<<8);
				}
				
				if(spr.drawCode!=0){
					int x=t2p(sp%WLD_WID);
					int y=t2p(sp/WLD_WID);
					if(spr.jitter!=-1){
						x+=-7+(spr.jitter&0xffff);
						y+=-8+(spr.jitter>>16);
					}
					sDirtyFr(spr.drawCode>>8,x,y);
				}
				sprAlive[subs]=false;
			}
			/**
			 * Counter and state start at 0, so a new sprite is SS_NORMAL on cell sp.
			 */
			private void init(int kind,int sp){
				cask=(sp<<24)
						+0+(kind);
				dirty=false;
				drawCode=0;
				if(kind==FIRE)
					jitter=(Gl.rand()%24<<16)+Gl.rand()%20;
				else
					jitter=-1;
			}
			private boolean isGrdSpr(){
				return	(cask&0xff)<=BODY;
			}
			private boolean isFx(){
				int k=cask&0xff;
				return	k==SPARK||k==BOMB_SMOKE||k==FIRE;
			}
			/**
			 * Reaction to bomb smoke: a glass goes straight to SS_DYING and shatters; anything
			 * else takes the light reaction, so roles die and bombs or beasts start dying.
			 */
			public void beBomb(){
				int	k=cask&0xff;
				if(k==L_GLASS||k==R_GLASS) cask=(cask&0xff0000ff)+(SS_DYING<<8);
				else											 beLight();
			}
			/**
			 * Enters SS_DYING with the counter reset; for Baba or a robber it also starts the lose
			 * phase.
			 */
			private void beLight(){
				int k=(cask&0xff),sp=(cask>>>24);
				cask=(cask&0xff0000ff)+(SS_DYING<<8);
				
				if(k==BABA||k==ROBBER){
					roleDie(sp%WLD_WID,sp/WLD_WID);
				}
			}
			/**
			 * Moves Baba from (x,y) to the neighbour in direction roleSpX, roleSpY at mid-walk. A
			 * tool icon there is added to the bar if a slot is free and cleared from the floor
			 * either way; both sprite bytes and cask are updated, light is rebuilt if either cell
			 * is lit, and the view follows unless a tool is in use.
			 */
			private void changeTile(int x,int y){
				int sp=xy2s(x,y);  
				
				int nxtSp=xy2s(x+roleSpX,y+roleSpY);

					sprMap[sp]&=0x00ffffff;
					int	kind=sprMap[nxtSp]&0xff;
				if(kind>=TOOL_ICON_NULL&&kind<=TOOL_ICON_END){
					if(toolNum<TOOL_POS){
						// Bar slot n is drawn at x n*TW+5.
						Gs.dirtyScr(toolNum*TW+1+4,106,TW-2,TW-2);
						Gl.playSnd(6);
						tools[toolNum++]=kind;
					}
					sprMap[nxtSp]&=0xffffff00;
				}
				sprMap[nxtSp]=(sprMap[nxtSp]&0x00ffffff)
											+(subs<<24);
				if(hasLight(x,y)||hasLight(x+roleSpX,y+roleSpY)) lightChanged=true;
				cask=(cask&0x00ffffff)+(nxtSp<<24);
				
				if(toolState==0)
					 scrollGv(x+roleSpX,y+roleSpY);
				
				// a robber next to the new cell is seized
				for(int di=-1;di<=1;di++)
					for(int dj=-1;dj<=1;dj++){
						int i=x+roleSpX+di,j=y+roleSpY+dj;
						// Skips the centre and cells past the left or top edge; the next test
						// handles the right and bottom edges.
						if(di==0&&dj==0||i<0||j<0) continue;
						if(i>=wldWid||j>=wldHi) continue;
						
						sp=xy2s(i,j);
						int	subs=sprMap[sp]>>>24;
						if(subs>0){
							Spr spr=allSpr[subs];
							if((spr.cask&0xff)==ROBBER){
								// A seized robber plays its happy frames and is then removed by
								// its own hb; GS_HAPPY blocks input until Wld.hb ends the phase.
								spr.cask=(spr.cask&0xff0000ff)+(SS_HAPPY<<8);
								gmState=GS_HAPPY;  
								gmData=0;
								// Wld.hb declares the win when this reaches ROBBER_NUM.
								seized++;
								Gl.playSnd(8);
							}
						}
					}
			}
			/**
			 * Only the first death starts the lose phase, so later deaths do not restart gmData;
			 * the view centres on the dead role.
			 */
			private void roleDie(int x,int y){
				if(gmState!=GS_LOSE){
					gmState=GS_LOSE;
					gmData=0;
					scrollGv(x,y);
				}
			}
			/**
			 * Advances one sprite by one tick: by kind and state it sets drawCode, may change
			 * state, spawn or trigger other sprites, and sets dup when the sprite must go. v is
			 * the state counter, lv the cell's light byte, lk its floor kind. Then it dirties the
			 * old frame if the picture changed and either deletes the sprite or advances the
			 * counter.
			 */
			public final void	hb(){
				final	int	oldCode=drawCode;
				boolean		dup=false;  
				int				k=cask&0xff,ss=(cask>>8)&0xff,
										v=(cask>>16)&0xff,sp=cask>>>24,
										x=sp%WLD_WID,y=sp/WLD_WID,
										lt=   sprMap[sp], lv=(lt>>16)&0xff,lk=lt&0xff;
				switch(k){
					case BABA:
												if(roleWetTick>0) drawCode=gWET_BABA*256;	
												else					drawCode=gBABA*256;
												// Four frames per facing; roleDir 1..4 picks the
												// group and the walk adds 1..3 inside it.
												drawCode+=(roleDir-1)*4;	
												
												// Baba cheers only after the seize phase has run 4
												// ticks and only from standing.
												if(gmState==GS_HAPPY&&gmData>=4&&ss==SS_NORMAL)	cask=(cask&0xff0000ff)+(SS_HAPPY<<8);	
												switch(ss){	
													// A walk spans counter 0..3 moving stepSp[v] pixels
													// each, 4+4+5+4=17, exactly one tile; at v==2 Baba
													// changes cell, at v==3 ice freezes him but the last
													// step still happens, at v==4 he stands.
													case SS_WALK:{
																	  oldRolePx=rolePx;
																		oldRolePy=rolePy;
																		if(v==4){
																			if(gmState==GS_ROLE_MOVING){
																				gmState=GS_ROLE_STAND;
																				gmData=0;
																			}
																			cask=(cask&0xff0000ff)+(SS_NORMAL<<8);
																			break;
																		}
																		
																		if(v==2)
																			changeTile(x,y);
																		else if(v==3&&lk==ICE){
																			cask=(cask&0xff0000ff)+(SS_FREEZE<<8);
																			gmState=GS_ROLE_FREEZE;
																			gmData=0;
																		}

																		rolePx+=roleSpX*stepSp[v];
																		rolePy+=roleSpY*stepSp[v];
																		// Walk frames 1,2,3,2 for v=0..3.
																		int step=v+1;
																		if(step==4) step=2;
																		drawCode+=step;
																	  break;
													}
													case SS_HAPPY:
																	  if(v>=HAPPY_FR) cask=(cask&0xff0000ff)+(SS_NORMAL<<8);
																	  else drawCode=gHAPPY*256;
																	  break;
													case SS_DYING:
																	  Gl.playSnd(4);
																	  dup=true;
																	  break;
													case SS_FREEZE:
																	  // Freeze frame rises every two ticks and stays at 2.
																	  byte	iFreeze=(byte)(v/2);

																		if(iFreeze>2) 
																			iFreeze=2;
																		drawCode=gFREEZE*256+iFreeze;
																		break;
												}
											 // Each lit tick costs one point of roleWetTick: a dry
											 // Baba (0) dies on the first, and after the bucket's
											 // WET_TICK of 4 he survives four lit ticks and dies
											 // on the fifth.
											 if(lv>0)	{
													if(drip) drip=false;
													 if(--roleWetTick<0) beLight();
											 }
											 break;
					case ROBBER:	
												switch(ss){
													case SS_NORMAL:
																	if(lv>0){
																		beLight();
																		break;
																	}
																	// Every third tick picks an idle frame; random
																	// values above 2 fall back to frame 0, so frames 1
																	// and 2 show only briefly.
																	if(tick%3==0){
																		int	 v1=Gl.rand()%20+1;
																		if(v1>2) v1=0;
																		drawCode=gROBBER*256+(v1);
																	}
																	break;
													case SS_HAPPY:
																	// A seized robber is removed after HAPPY_FR ticks;
																	// only dying roles leave a body.
																	if(v>=HAPPY_FR) dup=true;
																	else		drawCode=gROBBER*256+3;
																	break;
													case SS_DYING:
																	Gl.playSnd(4);
																	dup=true;
																	break;
												}
											 break;
					case BOMB:			
												switch(ss){
													case SS_NORMAL:
																		if(lv>0) beLight();
																		break;
													case SS_DYING:
													// Dying bomb: a spark at counter 1, and after
													// counter 8 smoke on each in-level cell of the 3x3
													// block except buildings and SPR_END cells, then the
													// bomb is removed.
													if(v==1) newSpr(SPARK,sp);
													if(v>8){
																for(int i=-1;i<2;i++)
																	for(int j=-1;j<2;j++){
																		if(x+i<0||y+j<0||x+i>=wldWid||y+j>=wldHi) continue;
																		int	n=(y+j)*WLD_WID+x+i;
																		int v1=sprMap[n]&0xff;
																		if((v1<DOO_NULL||v1>DOO_END)&&v1!=SPR_END) newSpr(BOMB_SMOKE,n);
																	}
																dup=true;
																Gl.playSnd(2);
													}
													break;
												}			
												drawCode=gTOOL*256+BOMB-TOOL_NULL;
											  break;	
					case BODY:		
												// Frame 0 below counter 8, 1 for 8-9, 2 from 10
												// until removal at DYING_FR=14.
												if(v>=DYING_FR) dup=true;
												else{
													int k1=0;
													if(v<8) k1=0;
													else if(v<10) k1=1;
													else k1=2; 
													drawCode=gBODY*256+k1;
												}
											  break;
					case SPARK:		
												// fxLife is indexed by kind minus FX_NULL: BODY,
												// SPARK, BOMB_SMOKE.
												if(v>=fxLife[k-FX_NULL]) dup=true;
												else						drawCode=gSPARK*256+v%2;
												break;
					case BOMB_SMOKE:
												// Expiring smoke hits the ground sprite of its cell
												// through beBomb, so explosions shatter glasses,
												// kill roles and set off other bombs.
												if(v>=fxLife[k-FX_NULL]){
													int	n=lt>>>24;
													if(n>0) allSpr[n].beBomb();
													dup=true;
												}else
													drawCode=gSMOKE*256+((v==0?1:v-1));
												break;
												
					case FIRE:
												// Fire lives 9 ticks; counter 0..8 gives frames
												// 0,1,2,1,2,1,2,1,0.
												if(v>=9) dup=true;
												else{
													int k1;
													if(v==0) k1=0;
													else if(v>=7)	k1=(8-v);
													else 				k1=((v-1)%2)+1;
													drawCode=gFIRE*256+(k1);
												}
												break;
					default:	
												// Glasses show their tool frame, and when dying
												// three broken frames starting at (kind-TOOL_NULL)*3
												// before removal.
												if(k<=R_GLASS){
												 if(ss==SS_NORMAL){
														drawCode=gTOOL*256+k-TOOL_NULL;
												 }else{
														if(v>=3)
															dup=true;
														else{
															if(v==0) Gl.playSnd(3);
															drawCode=gGLASS_BROKEN*256+(k-TOOL_NULL)*3+v;
														}
												 }
									}else{
										// Other kinds flip between frame k-TOOL_NULL and the one 4
										// further every two ticks.
										drawCode=gTOOL*256+k-TOOL_NULL+v/2%2*4;
										// A burning beast spawns fire at even counters up to 8,
										// and on removal after counter 10 forces a light rebuild
										// since its beam is gone.
										if(ss==SS_DYING){
											if(v==1) Gl.playSnd(3);
											if(v>10){
												dup=true;
												lightChanged=true;
											}else if(v<=8&&v%2==0) newSpr(FIRE,sp);
										}else
											if(lv>0) beLight();  
									}
				}
				if(	oldCode!=drawCode||dup){	int xx,yy;

						// Baba's old picture sits at his pixel position before this tick's step;
						// others sit at their cell centre.
						if(k==BABA){ 
							xx=oldRolePx;
							yy=oldRolePy;
						}else{		xx=t2p(x);		yy=t2p(y);
						}
						if(oldCode!=0) sDirtyFr(oldCode>>8,xx,yy);
						dirty=true;
				}
				 if(dup){						
										// Removing a lit ground sprite may unblock a beam, so
										// light is rebuilt.
										if(lv>0&&isGrdSpr()) lightChanged=true;
										delSpr(subs);
										
										// The body is a fresh sprite on the same cell, taken after
										// delSpr freed this slot.
										if((k==BABA||k==ROBBER)&&ss==SS_DYING) newSpr(BODY,xy2s(x,y));
			 }else{	
					// Re-reads cask, so a state set above starts at counter 1 on the next call;
					// the counter wraps at 256.
					int v1=(((cask>>16)&0xff)+1)%256;
					cask=(cask&0xff00ffff)+(v1<<16);
			 }
	 }
				/**
				 * Draws the current frame at the cell centre (Baba at his pixel position, fire
				 * jittered, sparks raised 4), adds the drip over wet Baba, marks the new area
				 * dirty once after a change, and for effects recurses down nextFx so one call on
				 * the head draws the whole list.
				 */
				public final void	paint(){
					int	k1=(drawCode>>8),
							v1=drawCode&0xff;
							
							int k=cask&0xff,sp=cask>>>24,x=t2p(sp%WLD_WID),
									y=t2p(sp/WLD_WID);
	 
					if(drawCode==0) return;
					if(jitter!=-1){
						x+=-7+(jitter&0xffff);
						y+=-9+(jitter>>16);
						if(k==U_BEAST) y-=3;
					}else
						if(k==BABA){
							x=rolePx;
							y=rolePy;
						}else if(k==SPARK)
							y-=4;

					// Spark and fire are cut from the role sheet whatever gImgID lists for their
					// ids.
					int		pic=(k==SPARK||k==FIRE)	? iROLE:gImgID[k1];
					
					Gs.sShowFr(gmImg[pic],xw2v(x),yw2v(y)-gcH[k1],
												 	   gL[k1]+v1*gW[k1],gU[k1],
												 	   gW[k1],gH[k1],
												 	  dirty);
				if(k==BABA&&drip)
					Gs.sShowFr(gmImg[gImgID[k1]],xw2v(x),yw2v(y)-4,205,25,17,25,dirty);
					if(dirty){
						sDirtyFr(k1,x,y);
						dirty=false;
					}
					if(isFx()&&nextFx>0) allSpr[nextFx].paint();
			 }
		}

		/**
		 * Built once by initApp; slot index equals subs.
		 */
		private static Spr[]			allSpr=new Spr[Wld.SPR_NUM];
		private static boolean[]	sprAlive=new boolean[SPR_NUM];
		/**
		 * Sprites created this tick; Wld.hb steps them in a second pass after the ones that
		 * existed before.
		 */
		public 		 static boolean[]	bornSpr=new boolean[SPR_NUM];
	
	 public static final int	TOOL_POS=7;
	 /**
	  * Entries are icon kinds, toolNum of them in use; loadMiss puts MOVER_ICON in slot 0.
	  */
	 private static int				tools[]=new int[TOOL_POS],toolNum;
			private static final int		ACT_SWITCH=17,ACT_DISCARD=18;
	
		/**
		 * WET_TICK is how many lit ticks a soaked Baba survives; ROBBER_NUM robbers must be seized
		 * to win.
		 */
		private static final int 	WET_TICK=4,SPARK_FR=8,HAPPY_FR=8,DYING_FR=14,ROBBER_NUM=4;
		public  static final int[]	fxLife= { DYING_FR,SPARK_FR,4};
		private static final int		STEP_FR=4;
		public  static final int[]	stepSp={STEP_FR,STEP_FR,5,STEP_FR};
		/**
		 * Baba's pixel centre, step direction (-1, 0 or 1 per axis), facing 1..4, previous pixel
		 * centre, wet ticks left, pool index and robbers seized.
		 */
		private static int rolePx,rolePy,roleSpX,roleSpY,roleDir,
											 oldRolePx,oldRolePy,
											 roleWetTick,roleSubs,
											 seized;
		private static boolean		 isIconMove=false;
		public static int				 iconTx;
		private static int				 iconTy;
		/**
		 * Whether the selected tool may be used at the icon's tile, refreshed each tick by
		 * hbUseTool.
		 */
		private static boolean 				 iconCanUse;	   
		// 0: none, 1: choosing in the tool bar, 2: placing the tool icon on the map
		public static int				 toolState;
		private static int				 toolPos;
		/**
		 * lightChanged asks for updateLight on the next tick; drip shows water on Baba after the
		 * bucket until he stands in light.
		 */
		private static boolean			 lightChanged,drip;
		/**
		 * Read by updateLight: entries 0..3 are beam values for directions 1..4; for a glass, rows
		 * at (glass-L_GLASS+1)*4 and (glass-L_GLASS+3)*4 give, per incoming direction, the bits
		 * stored on the glass cell and the outgoing direction.
		 */
		private static 	 int	 lightV[]={  34,136,51,204,0xe0,176,11,14,40,130,195,60,4,3,2,1, 2, 1, 4,3};
					 public	 static final int GV_WID=118+1,GV_HI=101+1,GV_TWID=GV_WID/TW,GV_THI=GV_HI/TW,
																								 ICON_WID=TW;
		/**
		 * View window: [0],[1] world pixel of its top-left, [2],[3] of its bottom-right, [4],[5]
		 * top-left tile, [6],[7] bottom-right tile; GV_TWID+1 gives exactly these eight slots.
		 */
		private static 	 int 	 visi[]=new int[GV_TWID+1];	
	
	 /**
	  * Must run before any level: builds the symbol table for getChKind and the sprite pool,
	  * leaving slot 0 empty.
	  */
	 public static void	initApp(){
				sprChar=sprStr.toCharArray();
				
				allSpr[0]=null;
				for(int i=1;i<Wld.SPR_NUM;i++){
					allSpr[i]=new Spr();
					allSpr[i].subs=i;
				}
	}

	/**
	 * Drops the menu images, collects garbage, then loads the game sheets still missing; a load
	 * error leaves the slot null.
	 */
	public static void	initGraphics(){
		 Gs.bgImg  	  =null;
		 Gs.focusImg  =null;
		 AlibabaScr.viewImage=null;
		 System.gc(); 
		 try {
					for(int i=iMAP;i<iUI;i++)
							if(Wld.gmImg[i]==null)
									Wld.gmImg[i] = Image.createImage("/res/"+imgName[i]);
	 }catch (IOException ioe) { } 
			gmImg[iUI]=null;
	}
	/**
	 * Reverse of initGraphics: drops the game sheets and loads the menu images still missing.
	 */
	public static void	img2null(){
			for(int i=iMAP;i<iUI;i++)
					gmImg[i]=null;
			System.gc(); 
					try {
							if (AlibabaScr.viewImage == null)
								AlibabaScr.viewImage = Image.createImage("/res/app-ui.png");
							if (Gs.bgImg == null)
									Gs.bgImg = Image.createImage("/res/btBg.png");
							if (Gs.focusImg == null)
									Gs.focusImg = Image.createImage("/res/btFocus.png");
						} catch (IOException ioe) {}
	}
	
	 /**
	  * Unknown characters give 0, an empty floor cell.
	  */
	 public static int getChKind(char c){
	     		for(int i=0;i<SPR_END;i++) if(c==sprChar[i]) return i;
	     		return 0;
	 }

	 /**
	  * Builds the board from the level file: WIDTH, HEIGHT, TILE (1-based, kept 0-based as the
	  * floor column) and DATA, one line per row and one symbol per cell. Sprite kinds become pool
	  * sprites, others stay as floor kind; Baba's slot and position are recorded and the view
	  * scrolled to him. Then it fills dooMap, resets the bar and in easy mode appends the EASY
	  * tools.
	  */
	 public static void		loadMiss(){
					roleDir=4;
				
		// Cells past the level's width or height keep SPR_END and act as walls.
		for(int i=0;i<WLD_WID*(WLD_HI+1);i++){
								sprMap[i]=SPR_END;
		}
		
			 Gl.Pgt	pgt=new Gl.Pgt("/res/"+curMiss+".pgt","BABA");
				 pgt.gotoKey("WIDTH");
					wldWid=pgt.getIntValue();
				 pgt.gotoKey("HEIGHT");
					wldHi=pgt.getIntValue();
				 pgt.gotoKey("TILE");
					tileKind=pgt.getIntValue()-1;
				 pgt.gotoKey("DATA");
				 
		char[]  c;
			for(int j=0;j<wldHi;j++){
						pgt.gotoNext();  c=pgt.getLine().toCharArray(); 
				int pos=j*WLD_WID;
				 for(int i=0;i<wldWid;i++){
								sprMap[pos]=0x00000000;
								int k=getChKind(c[i]);  
								if(k>0){
										// The compound assignment reads sprMap[pos] before newSpr
										// writes the index, so the index is stored once.
										if(k==BABA||k==BOMB||k==ROBBER||(k>=L_GLASS&&k<=R_GLASS)||(k>=L_BEAST&&k<=D_BEAST))
														sprMap[pos]+=Spr.newSpr(k,pos).subs<<24;
										else
														sprMap[pos]=k;
										if(k==BABA){
												roleSubs=sprMap[pos]>>>24;
												rolePx=t2p(i);
												rolePy=t2p(j);
												scrollGv(i,j);
										}
										 }
										pos++;
					}
			}
			
			for(int j=0;j<wldHi;j++){
				int pos=j*WLD_WID;
				 for(int i=0;i<wldWid;i++){
								// Only empty cells may get a decoration.
								if(sprMap[pos]==0)
									if(Gl.rand()%3==0){
										int kind=(Gl.rand()%8);
										int w=Gl.rand()%9+4,h=Gl.rand()%9+4;
									dooMap[pos]=(kind)+(w<<8)+(h<<16);
									}else
									dooMap[pos]=0;
										pos++;
					}
			}

				for(int i=0;i<TOOL_POS;i++)
					tools[i]=0;
				toolNum=1;
				tools[0]=MOVER_ICON;
	 
			 if(isEasy==0) return;
					// EASY lists extra starting tools, one symbol each, placed after the mover.
					if(pgt.gotoKey("EASY")){  
		 										c=pgt.getValue().toCharArray();
									toolNum=c.length+1;
							for(int i=0;i<c.length;i++)
										tools[1+i]=getChKind(c[i]);
			 }
			 
	}
	
		/**
		 * Starts level miss, unless resume is set, in which case the flag is cleared and the
		 * running game kept. sprAlive is cleared before loadMiss so its sprites reuse slots from
		 * 1.
		 */
		public static void setGame(int miss,int easy)
		{
			if(resume){
				resume=false;
				return;
			}
			
			gmState=GS_ROLE_STAND;
			gmData=0;
			for(int i=0;i<Wld.SPR_NUM;i++)
				sprAlive[i]=false;				

			curMiss=miss;
			isEasy=easy;
			fail=win=false;
			lightChanged=true;			
			tick=0;
			toolState=0;
			seized=0;
			roleWetTick=0;
			drip=false;
			// The view starts at the top-left; loadMiss then scrolls it to Baba.
			visi[5]=visi[4]=visi[1]=visi[0]=0;
			visi[2]=GV_WID-1;
			visi[3]=GV_HI-1;
			visi[6]=GV_TWID-1;
			visi[7]=GV_THI-1;
			loadMiss();
		}
	
		/**
		 * Reads the counts from the first record of recSize bytes; RMS ids start at 1, so id 0 and
		 * deleted ids throw and are skipped. Returns false if the store cannot be opened or a
		 * wrong-size record comes first; with no record both counts become 0.
		 */
		public static boolean load(){
				byte[]	bb=new byte[recSize]; 
				RecordStore	rs=null;
				
				try {
									rs = RecordStore.openRecordStore(recName,false);
					int count=rs.getNextRecordID();
					for(int i=0;i<count;i++){
						
										try {        
										if(rs.getRecordSize(i)!=recSize) return false;
									 
										rs.getRecord(i,bb,0); 
						}catch(InvalidRecordIDException e) {
											continue;
						}
						break;
					}
					easyCompleted=bb[1];
					hardCompleted=bb[2];
				}catch(RecordStoreException e) { return false; 
				}finally{
				try{ if (rs != null) rs.closeRecordStore();
				}catch(RecordStoreException ignore) { } }
				return true;
		}

		/**
		 * Creates the store with a zeroed record when no right-size one exists, then writes the
		 * counts into every matching record, stopping at a wrong-size one. Counts are cast to
		 * byte, so values above 127 wrap.
		 */
		public static void save(){
				byte[]	bb=new byte[recSize];
				RecordStore	rs=null;

				try {
					if(!canResume()){
										rs = RecordStore.openRecordStore(recName,true);
								rs.addRecord(bb,0,recSize);
					}else
										rs = RecordStore.openRecordStore(recName,false);

								bb[1]=(byte)easyCompleted;
								bb[2]=(byte)hardCompleted;
				 
					int count=rs.getNextRecordID();
					for(int i=0;i<count;i++){
										try {
													if(rs.getRecordSize(i)!=recSize) return;
										rs.setRecord(i,bb,0,recSize); 
									}catch (InvalidRecordIDException e) {
									}
					}
				}catch (RecordStoreException e) { 
				}finally{

				try { if (rs != null) rs.closeRecordStore(); }
				catch(RecordStoreException ignore) { } }
				rs=null;bb=null;    System.gc(); 
		}
		
		/**
		 * True when the store exists and holds a record of recSize bytes.
		 */
		public static boolean canResume(){
			boolean	canResume=false;
			RecordStore	rs=null;
			try {
							rs = RecordStore.openRecordStore(recName,false);
							int count=rs.getNextRecordID();
							for(int i=0;i<count;i++)
								try {  
										canResume=rs.getRecordSize(i)==recSize;
										if(canResume) break;
							} catch(InvalidRecordIDException e) {
							}  catch(RecordStoreException e) {
							}
			}catch (RecordStoreException e) { 
				return	false;
			}finally{
			 
			try { if (rs != null) rs.closeRecordStore(); }
			catch(RecordStoreException ignore) { } }
			return	canResume;
		}
	
		/**
		 * Tile to pixel centre: tile 2 gives 2*17+8=42, and p2t(42) gives 2 back.
		 */
		public static int t2p(int v) {return v*TW+8;	} 
		public static int p2t(int v) {return v/TW;  }
		private static boolean hasLight(int x,int y){  return ((sprMap[xy2s(x,y)]>>16)&0xff)!=0;}
		public static int xy2s(int x,int y)	{ return	y*WLD_WID+x;	}
		/**
		 * World pixel to screen: subtracts the view origin; x also adds the 4-pixel left border.
		 */
		public static int xw2v(int x)				{	return x-visi[0]+4;}	
		public static int yw2v(int y)				{	return y-visi[1];}	
	
	 /**
	  * Marks a rectangle the size of frame id k, centred on a world point and raised by gcH.
	  */
	 private static void dirtyFr(int k,int xw,int yw){
										 	  Gs.dirtyScr(xw2v(xw)-gW[k]/2, yw2v(yw)-gcH[k]-gH[k]/2, gW[k],gH[k]);
	 }
	 private static void sDirtyFr(int k,int xw,int yw){
										 	  Gs.safeDirtyScr(xw2v(xw)-gW[k]/2, yw2v(yw)-gcH[k]-gH[k]/2, gW[k],gH[k]);
	 }
	
	
  	/**
  	 * Routes one key action by toolState: arrows move the placement icon (2), the bar cursor (1)
  	 * or Baba (0); number keys pick a slot and start placing; OK steps 0 to 1 to 2 and in state 2
  	 * applies the tool if iconCanUse; right soft key cancels.
  	 */
  	public static void userAct(int act){
				if(gmState==GS_HAPPY) return;
			int	vx=visi[4]+3,
					vy=visi[5]+3;
	
				// 1..4: left, up, right, down
				if(act>=Gl.ACT_LF&&act<=Gl.ACT_DN){
					 if(toolState==2){
							 // Directions 1..4 become left (-1,0), up (0,-1), right (1,0), down
							 // (0,1); e.g. act 4 gives (2%2, ((6&3)-1)%2) = (0,1).
							 moveIcon((act-1-1)%2,(((act-1+3)&3)-1)%2);
					 }else if(toolState==1){
							int	oldPos=toolPos;
							if(toolPos>0&&act==Gl.ACT_LF) toolPos--;
							if(toolPos<toolNum-1&&act==Gl.ACT_RT) toolPos++;
							Gs.dirtyScr(oldPos*TW+4,105,TW,TW);
					 }else if(gmState==GS_ROLE_STAND||(gmState==GS_ROLE_MOVING&&gmData>=STEP_FR)){
				roleDir=act;
				moveRole((act-1-1)%2,(((act-1+3)&3)-1)%2);
					}
				return;
	 }
	 if(act>=Gl.ACT_1&&act<toolNum+Gl.ACT_1){
		if(gmState==GS_ROLE_STAND||gmState==GS_ROLE_FREEZE){
											toolPos=act-Gl.ACT_1;
			 // When already placing, the icon's old spot is dirtied; otherwise the icon starts on
			 // Baba's tile.
			 if(toolState==2) dirtyFr(gTOOL,t2p(iconTx),t2p(iconTy));
			 else{
				 iconTx=p2t(rolePx);
				 iconTy=p2t(rolePy);
			 }
											toolState=2;
											moveIcon(0,0);
		 }
		return;
	 }
	 if(act==Gl.ACT_OK){
		if(toolState<=1&&toolNum>0){
							toolState++;
							iconTx=p2t(rolePx);
							iconTy=p2t(rolePy);
							if(toolState==1) toolPos=0;
			if(toolState==2) dirtyFr(gTOOL,t2p(iconTx),t2p(iconTy));
			Gs.dirtyScr(toolPos*TW+4,105,TW,TW);
		}else if(toolState==2&&iconCanUse){
			Gs.dirtyScr(toolPos*TW+4,105,TW,TW);
				// Slot 0, the mover, applies nothing and is never used up; other tools are applied
				// and removed, later slots shifting left.
				if(toolPos>0){
									useTool(tools[toolPos]-TOOL_ICON_NULL+TOOL_NULL,iconTx,iconTy);
						for(int i=toolPos;i<toolNum-1;i++)
									tools[i]=tools[i+1];
						toolNum--;
				 }
			toolOver();
		}
	 }else if(act==Gl.ACT_RSOFT){
		toolOver();
	 }
  }

 	/**
 	 * Starts a one-tile walk if the target is inside the level, is not a building, role, tool or
 	 * beast cell and holds no sprite; Baba's hb does the moving.
 	 */
 	public static void	moveRole(int x,int y){
			int xw=rolePx/TW+x,yw=rolePy/TW+y;
		if(xw<0||xw>=wldWid||yw<0||yw>=wldHi) return;
				
		 int kind,sp=yw*WLD_WID+xw,cell=sprMap[sp];
					kind=cell&0xff;
		 if(kind>=DOO_NULL&&kind<=TOOL_END) return;
		 if((cell>>>24)>0) return;
				roleSpX=x;
				roleSpY=y;
				gmState=GS_ROLE_MOVING;
				gmData=0;
			 allSpr[roleSubs].cask=(allSpr[roleSubs].cask&0xff0000ff)+(SS_WALK<<8);
	}

	/**
	 * Leaves tool mode, clearing its marker and scrolling back to Baba.
	 */
	private static void toolOver() {
				 if(toolState==2){
								dirtyFr(gTOOL,t2p(iconTx),t2p(iconTy));
			 }else Gs.dirtyScr(toolPos*TW+4,105,TW,TW);

				 scrollGv(p2t(rolePx),p2t(rolePy));
				 toolState=0;
	}
	/**
	 * Moves the placement icon one tile within the level, keeps it in view and flags it for
	 * redraw.
	 */
	private static void	moveIcon(int x,int y){
	 int		xw=iconTx+x,yw=iconTy+y;
	 if(xw<0||xw>=wldWid||yw<0||yw>=wldHi) return;
	
	 dirtyFr(gMAP,t2p(iconTx),t2p(iconTy));
				isIconMove=true;
				iconTx=xw;
				iconTy=yw;
				 scrollGv(xw,yw);
	}

 	/**
 	 * Mover anywhere; glasses, bomb and beasts only on bare floor (not ice) with no sprite;
 	 * wrenches on a beast or glass; bucket on standing Baba; torch on a bomb or frozen Baba.
 	 */
 	public static boolean	canUse(int tool,int x,int y){
				int sp=xy2s(x,y),spOnTile=sprMap[sp]>>>24,k=sprMap[sp]&0xff;
				Spr spr =allSpr[spOnTile];	
				int k1=0;
					
			 if(spOnTile>0) k1=spr.cask&0xff;
																						            
							if(tool==MOVER)
								return	true;
							else if(tool==L_GLASS||tool==R_GLASS||
														 tool==BOMB||
							(tool>=L_BEAST&&tool<=D_BEAST))
								return	k==SPR_NULL&&spOnTile==0;
							else if(tool==L_WRENCH||tool==R_WRENCH)
								return (k1>=L_BEAST&&k1<=D_BEAST)||k1==L_GLASS||k1==R_GLASS;
							else if(tool==BUCKET)
								 return (k1==BABA&&gmState==GS_ROLE_STAND);
							else if(tool==TORCH)
								 return (k1==BOMB)||(k1==BABA&&(spr.cask>>8&0xff)==SS_FREEZE);
							else return false;
							
	};

 	/**
 	 * Applies a tool already allowed by canUse and dirties an area the size of frame id fr at the
 	 * tile.
 	 */
 	public static void useTool(int tool,int x,int y){
				int sp=xy2s(x,y),spOnTile=sprMap[sp]>>>24;
				Spr spr =allSpr[spOnTile];	
				int k1=0,fr;
					
			 if(spOnTile>0) k1=spr.cask&0xff;
				
			 if(tool==L_GLASS||tool==R_GLASS||
						tool==BOMB||
				 (tool>=L_BEAST&&tool<=D_BEAST)){
								// The masked cell is read before newSpr sets the byte, so the
								// index is stored once.
								sprMap[sp]=(sprMap[sp]&0x00ffffff)+(Spr.newSpr(tool,sp).subs<<24);
								fr=gTOOL;
								if((tool>=L_BEAST&&tool<=D_BEAST)||hasLight(x,y)) lightChanged=true;
			 }else
			 	if(tool==L_WRENCH||tool==R_WRENCH){
				int	v;
				 if(k1==L_GLASS)	 v=R_GLASS;
				 else if(k1==R_GLASS)	 v=L_GLASS;
				 else v=tool==R_WRENCH?((k1+1-L_BEAST)%4+L_BEAST):((k1+3-L_BEAST)%4+L_BEAST);
				 spr.cask=(spr.cask&0xffffff00)+v;
				 fr=gTOOL;
				 lightChanged=true;
			}else
				 if(tool==BUCKET){
					 roleWetTick=WET_TICK;
					 fr=gBABA;
					 drip=true;
					 Gl.playSnd(7);
			 	}else
				 if(k1==BOMB){
					 fr=gTOOL;
					 spr.beLight();
			}else{
								spr.cask=(spr.cask&0xff0000ff)+(SS_NORMAL<<8);
								gmState=GS_ROLE_STAND;
								gmData=0;
				 roleWetTick=WET_TICK;
				 drip=true;
				 fr=gFREEZE;
			}
								
																dirtyFr(fr,t2p(x),t2p(y));
	 }

	 /**
	  * When the tool becomes usable at the icon, its area is redrawn to show the marker change.
	  */
	 private static void hbUseTool(){
			boolean	old=iconCanUse;
			iconCanUse=canUse(tools[toolPos]-TOOL_ICON_NULL+TOOL_NULL,iconTx,iconTy);
			if(!old&&iconCanUse)	dirtyFr(gTOOL,t2p(iconTx),t2p(iconTy));
	 }

	 /**
	  * One game tick: ends timed phases (fail at lose tick 10, seizing ends after 13 ticks with a
	  * win if all robbers are taken, win at tick 3), updates light, steps existing sprites then
	  * those born this tick, and refreshes tool usability.
	  */
	 public static void	hb(){
		for(int i=1;i<Wld.SPR_NUM;i++)	bornSpr[i]=false;

					switch(gmState){
						case	GS_LOSE:			 if(gmData==10)  fail=true;
																break;
												
					  case  GS_HAPPY:		 if(gmData>=13){
													 													gmState=GS_ROLE_STAND;  
																			gmData=0;
															if(seized==ROBBER_NUM) gmState=GS_WIN;
						  											}
																break;
												 
						case	GS_WIN: 	 if(gmData==3) win=true;
																break;
		}
			
				hbLight();
				
				for(int i=1;i<Wld.SPR_NUM;i++)
								if(sprAlive[i]&&!bornSpr[i]) allSpr[i].hb();
				
				for(int i=1;i<Wld.SPR_NUM;i++)
								if(bornSpr[i]) allSpr[i].hb();
				
					 if(toolState==2) hbUseTool();
						tick++;
						gmData++;
	 }

		/**
		 * Clears every light byte, dirtying lit cells, then traces each beast's beam cell by cell.
		 * A glass ORs its bits into the cell and turns the beam; other cells get the beam value,
		 * and the level edge or a SPR_END, building, role, tool or beast cell ends it, that cell
		 * getting value 1 so a role there still counts as lit.
		 */
		private static void updateLight(){
		final	int	x0=visi[4],y0=visi[5];
					
		int	j0,pos1,x,y;

			for(int j=0;j<wldHi;j++){

								j0=(j-y0)*TW-3-1;
			 for(int i=0,pos=j*WLD_WID;
							i<wldWid;
							pos++,i++){	if((sprMap[pos]&0x00ff0000)!=0){
																 sprMap[pos]&=0xff00ffff;
																 Gs.safeDirtyScr((i-x0)*TW-1+4,j0,TW+2,TW+2);
												}
							}
		}

			// trace the beam of every beast through glasses until it is blocked
			for(int j=0;j<wldHi;j++){
					int pos0=(y=j)*WLD_WID+(x=0);
					for(;x<wldWid;pos0++,x++){
						int k0	=sprMap[pos0]>>>24;
						int k1	=0;
						if(k0>0) k1=allSpr[k0].cask&0x000000ff;
									if(k1>=L_BEAST&&k1<=D_BEAST){
														int dl=k1-L_BEAST+1,lv=lightV[dl-1];
														// Same direction-to-step mapping as userAct.
														int dx1=(dl-1-1)%2,dy1=(((dl-1+3)&3)-1)%2;
														int xx=x,yy=y;
											do{xx+=dx1;yy+=dy1;
													if(xx<0||yy<0||xx>=wldWid||yy>=wldHi) break;
													pos1=xx+yy*WLD_WID;
													k0=sprMap[pos1]>>>24;
													k1= k0>0 ?	allSpr[k0].cask&0x000000ff:sprMap[pos1]&0xff;
											if(k1==R_GLASS||k1==L_GLASS){
												sprMap[pos1]|=(lightV[(k1-L_GLASS+1)*4+dl-1])<<16;
												dl=lightV[(k1-L_GLASS+3)*4+dl-1];
												lv=lightV[dl-1];
												dx1=(dl-1-1)%2;
												dy1=(((dl-1+3)&3)-1)%2;
											} else{
													 if(k1==SPR_END||(k1>=DOO_NULL&&k1<=TOOL_END)) lv=1;
													 sprMap[pos1]|=lv<<16;
											}
									 }while(lv!=1);

							}
						}
					 }
	}

		/**
		 * Runs updateLight when asked, then on even ticks dirties each visible beam arm whose
		 * field is 2 or more so its animation redraws: bits 0-1 left, 2-3 up, 4-5 right, 6-7 down.
		 */
		private static void	hbLight(){

			 if(lightChanged){
					lightChanged=false;
					updateLight();
			 }
			 
				if(tick%2==1) return;
		 final	int	x0=visi[4],y0=visi[5],x9=visi[6],y9=visi[7];
		
		int	lv;
			for(int j=y0,rj=8-3;j<=y9;j++,rj+=TW){ for(int i=x0,pos=j*WLD_WID+x0,ri=8+4;i<=x9;i++,pos++,ri+=TW){
	
						lv=(sprMap[pos]>>16)&0xff;

			 if((lv&3)>=2)	Gs.dirtyScr(ri-4-4,rj-2,9,5);
					if(((lv>>4)&3)>=2)	Gs.dirtyScr(ri+4-4,rj-2,9,5); 
					 if(((lv>>2)&3)>=2) Gs.dirtyScr(ri-2,rj-4-4,5,9);
					 if(((lv>>6)&3)>=2) Gs.dirtyScr(ri-2,rj+4-4,5,9);
	
					if(rj+9>=GV_HI){
														Gs.dirtyScr(i/TW*TW,GV_HI,TW,23);
	}}}

	}
	
	/**
	 * Puts tile (x,y) three tiles from the view's top-left, clamped to the level, and dirties the
	 * whole screen only if the view moves; e.g. x=15 in a 17-wide level gives 12, clamped to
	 * 17-7=10.
	 */
	private static void		 	scrollGv(int x,int y){
															x-=3;	y-=3;
															x=x<0?0:x;		 	y=y<0?0:y;
					if(x>wldWid-GV_TWID)	x=wldWid-GV_TWID;
					if(y>wldHi-GV_THI) 	y=wldHi-GV_THI;
	
					x-=visi[4];							 y-=visi[5];	if(x==0&&y==0)  return;
	
					Gs.dirtyScr();						visi[4]+=x;		 visi[5]+=y;				  

					visi[6]=visi[4]+GV_TWID-1;
					visi[7]=visi[5]+GV_THI-1;

				 visi[0]=visi[4]*TW;	 				 visi[1]=visi[5]*TW;
				 visi[2]=visi[0]+GV_WID-1;
				 visi[3]=visi[1]+GV_HI-1;
	}
	 /**
	  * Board clipped to the view height, then the bar with the clip bottom at 127, then black
	  * borders.
	  */
	 public static void		paint(){
	 		Gs.maxClipY=GV_HI-1;
	 		Gs.maxClipRow=Gs.maxClipY/Gs.G_S;
				paintBg();
				paintSpr();
			
			Gs.maxClipY=127;
			Gs.maxClipRow=Gs.maxClipY/Gs.G_S;
				paintUI();

			Gs.g.setClip(0,0,Gl.sw,Gl.sh);
			Gs.g.setColor(0);
			Gs.g.fillRect(0,0,4,Gl.sh);
			Gs.g.fillRect(123,0,5,Gl.sh);
			Gs.g.fillRect(0,126,Gl.sw,2);
	 } 
	/**
	 * Floor tile for each visible cell; icon cells get a frame and icon only when the first showFr
	 * returns true, ice cells an extra overlay.
	 */
	private static void	paintBg(){
					int x,y,pos;
		for(int j=visi[5];j<=visi[7];j++){
								y=(j-visi[5])*TW+8;
								pos=j*WLD_WID+visi[4];
								for(int i=visi[4];
										 i<=visi[6];
										 i++,pos++){int k=sprMap[pos]&0xff;

									 x=(i-visi[4])*TW+8+4;
									 
						if(k>=TOOL_ICON_NULL&&k<=TOOL_ICON_END){
										if(Gs.showFr(gmImg[iUI],	x,y,0,0,TW,TW,false)){
																		Gs.g.setColor(0xff00ff);
																		Gs.g.drawRect(x-TW/2,y-TW/2,TW,TW);
																		Gs.showFr(gmImg[iTOOL],x,y,TW*(k-TOOL_ICON_NULL)+1,3,TW-2,TW-2,false);
									}
						}else{
										Gs.showFr(gmImg[iMAP],x,y,tileKind*TW,0,TW,TW,false);
						}
							if(k==ICE)
								Gs.showFr(gmImg[iMAP],x,y,TW*3,0,TW,TW,false);
	}	}	}
	/**
	 * Five frames advancing every two ticks, run backwards for value 2; arms 2 and 4 use the
	 * vertical strip, 1 and 3 the horizontal; redraw flag on odd ticks.
	 */
	private static void paintLight(int dir,int x,int y,int lv){
					int fr=tick/2%5;
					boolean sh=tick%2==1;
					if(lv==2) fr=4-fr;
					y-=4;
					if(dir!=1&&dir!=3)
						Gs.sShowFr(gmImg[iROLE],x,y,gL[gVLIGHT]+fr*5,gU[gVLIGHT],5,9,sh);
					else
						Gs.sShowFr(gmImg[iTOOL],x,y,gL[gHLIGHT]+fr*9,gU[gHLIGHT],9,5,sh);
 }
	/**
	 * Includes one row below the view when the level has it, since frames reach above their cell.
	 * Per cell: arms behind the object, the ground sprite or building, the effect list, then the
	 * arm on a glass's deflecting side and the down arm on top.
	 */
	private static void paintSpr(){
					int	x0=visi[4],y0=visi[5],x9=visi[6],y9=visi[7],
							x,y;  
				if(y9<wldHi-1) y9++;
		for(int j=y0;j<=y9;j++){
			for(int i=x0,pos=j*WLD_WID+x0;
				 i<=x9;
				 i++,pos++){
						x=(i-x0)*TW+8+4; y=(j-y0)*TW+8;
						int lt	=sprMap[pos],lk=lt&0x000000ff,lk2=(lt>>8)&0x000000ff,
							 lv=(lt>>16)&0xff,k1=(lt>>>24);
						int bakSp=0;
						if(k1>0) bakSp=allSpr[k1].cask&0x000000ff;
						int d1=lv&3,d2=(lv>>2)&3,d3=(lv>>4)&3,d4=(lv>>6)&3;

					 if(d2>=2)	paintLight(2,x,y-4,d2);
					 // On a right glass the left arm, and on a left glass the right arm, is drawn
					 // later so it lies over the glass.
					 if(d1>=2&&bakSp!=R_GLASS)  paintLight(1,x-4,y,d1);
					 if(d3>=2&&bakSp!=L_GLASS)	 paintLight(3,x+4,y,d3);  
		 
					 if(k1>0)	allSpr[k1].paint();	  
							else if(lk>=ARAB_HOUSE1&&lk<=HILL)
											Gs.sShowFr(gmImg[iDOO],x,y-gcH[gDOO],
																		(lk-ARAB_HOUSE1)*gW[gDOO],
																		gU[gDOO],gW[gDOO],gH[gDOO],
																		false);

					 if(lk2>0) allSpr[lk2].paint();
					 if(d1>=2&&bakSp==R_GLASS)  paintLight(1,x-4,y,d1);
					 if(d3>=2&&bakSp==L_GLASS)	 paintLight(3,x+4,y,d3);  
					 if(d4>=2)paintLight(4,x,y+4,d4);


	}	}return;}

	 /**
	  * Draws seven bar slots, filled ones with their icon, then the tool at the placement tile
	  * with a usable or unusable marker, the mover marker, or the bar cursor; isIconMove serves as
	  * redraw flag and is then cleared.
	  */
	 public static void paintUI(){
					int xw,yw; 
							
						for(int i=0;i<TOOL_POS;i++){
											Gs.showFr(gmImg[iUI],i*TW+8+4,103,46,13, TW,3,false);
											Gs.showFr(gmImg[iUI],i*TW+8+4,124,63,13,TW,4,false);
							
											xw=i*TW+8+4;yw=113;
											int k=tools[i];
											if(Gs.showFr(gmImg[iUI],xw,yw, 0,0,TW,TW,false)&&i<toolNum){
											 if(i==0)	Gs.showFr(gmImg[iUI],xw,yw,gL[gMOVER]+1,gU[gMOVER]+1,TW-2,TW-2,false);
											 else				Gs.showFr(gmImg[iTOOL],xw,yw,TW*(k-TOOL_ICON_NULL)+1,3,TW-2,TW-2,false);
					 }}

				 if(toolState>0){
								if(toolState==2){
									xw=xw2v(t2p(iconTx));
									yw=yw2v(t2p(iconTy));
									if(toolPos!=0){
									Gs.showFr(gmImg[iTOOL],xw,yw-gcH[gTOOL],gW[gTOOL]*(tools[toolPos]-TOOL_ICON_NULL),
															0,gW[gTOOL],gH[gTOOL],isIconMove);
											 if(iconCanUse) Gs.showFr(		gmImg[iUI],xw+2,yw+2,17,0,14,14,			isIconMove);
										else							   	 Gs.showFr(		gmImg[iUI],xw,yw,31,0,15,15,isIconMove);
												}else{
									Gs.showFr(gmImg[iUI],xw,yw,gL[gMOVER],gU[gMOVER],TW,TW,isIconMove);
									}
								}else{
								 Gs.showFr(gmImg[iUI],toolPos*TW+8+2+4,115,17,0,TW-3,TW-3,isIconMove);
												}
												isIconMove=false;
				 }
	 }



  /**
   * Fills dirty grid cells with black, one rectangle per run of consecutive dirty cells in a row,
   * shifted 4 pixels for the left border; clean rows are skipped.
   */
  public static	void	paintUIBg( int m){
  	
		final int  ROW_NUM=(Gl.sh+Gs.G_S - 1) / Gs.G_S;
			 final int   COL_NUM=(Gl.sw+Gs.G_S - 1) / Gs.G_S;
	 	
	 int al=(m-1)*120;
	 
  								int	x,y;
	 								Gs.g.setClip(0,0,Gl.sw,Gl.sh);
	 								Gs.g.setColor(0);
										Gs.g.fillRect(0,0,4,Gl.sh);
										Gs.g.fillRect(124,0,4,Gl.sh);
										
										for(int i=0;i<ROW_NUM;i++){
												if(Gs.isRowClean(i)) continue;										
												y=i*Gs.G_S;			
												int col=0;
												for(;col<COL_NUM;){
													 for(;col<COL_NUM;col++) if(Gs.isDirty(col,i)) break;
																				if(col<COL_NUM){
																								x=col*Gs.G_S;
														for(;col<COL_NUM;col++) if(!Gs.isDirty(col,i)) break;
														 Gs.g.fillRect(x+4,y,col*Gs.G_S-x,Gs.G_S);
												}}
										}
	}


}
