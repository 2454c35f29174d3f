/*
 * Keeps screen widgets in four-entry slot arrays grouped in two pairs: primarySlots with
 * secondarySlots, and pendingSlots with drawSlots. A widget's slot and secondarySlot fields pick
 * its index in each array of a pair. The place and remove methods swap occupants, call setActive
 * and, when refreshEnabled is set, invalidate the display. refreshAll holds Game.lock while it
 * handles reset requests and then updates pending widgets from the top slot down. drawAll paints
 * drawSlots from slot 0 upward, so higher slots paint over lower ones.
 */
import javax.microedition.lcdui.Graphics;

class Widget
{
  
  /**
   * Painted by drawAll and filled through each widget's secondarySlot in placeInPending.
   */
  static Widget[] drawSlots = new Widget[4];
  /**
   * When set, the next refreshAll empties the pending and draw arrays and installs a fresh
   * BattleScreen.
   */
  static boolean resetPending;
  /**
   * Highest primarySlots index that holds a widget, as found by findActiveSlot.
   */
  static byte currentSlot;
  static Widget[] primarySlots = new Widget[4];
  static Widget[] secondarySlots = new Widget[4];
  static Widget[] pendingSlots = new Widget[4];
  /**
   * When false, the place and remove methods change the arrays without calling
   * Game.display.invalidate.
   */
  static boolean refreshEnabled = true;

  boolean active = true;
  byte priority;
  byte slot;
  /**
   * For both fields, 0 to 3 selects an index and a negative value skips that array; any other
   * value throws an index exception.
   */
  byte secondarySlot;
  
  
  /**
   * Removes every widget found at indices i to 3 of primarySlots or secondarySlots, clearing each
   * one through its own slot fields. A widget in secondarySlots[2] whose slot is 1 therefore also
   * empties primarySlots[1].
   */
  static void releaseSlots( byte i )
  {
    for( byte j = i; j < 4; j = ( byte )( j + 1 ) )
    {
      
      if( primarySlots[ j ] != null )
      {
        
        removeFromPrimary( primarySlots[ j ] );
        
      }// end if
      
      if( secondarySlots[ j ] != null )
      {
        
        removeFromPrimary( secondarySlots[ j ] );
        
      }// end if
      
    }// end for
    
  }// end method releaseSlots
  
  /**
   * Does nothing in this class; drawAll calls it for each filled draw slot.
   */
  void draw( Graphics g ) {}
    
  static void drawAll( Graphics g )
  {
    
    if( drawSlots != null )
    {
      
      for( byte i = 0; i < 4; i = ( byte )( i + 1 ) )
      {
        
        if( drawSlots[ i ] != null )
        {
          
          drawSlots[ i ].draw( g );
          
        }// end if
        
      }// end for
      
    }// end if
    
  }// end method drawAll
  
  /**
   * The border sits outside the filled area. For x=10, y=20, w=5, h=3, grey lines run along row 19
   * and column 9, and black lines run along row 23 and column 15.
   */
  static void drawFrame( Graphics g, int r, short x, short y, short w, short h )
  {
    
    // bit 0 clear: fill row by row with drawRGB so the alpha channel is honoured
    if( ( Game.flags & 0x1 ) == 0 )
    {
      
      int[] c = new int[ w ];
      
      for( short i = 0; i < w; i = ( short )( i + 1 ) )
      {
        
        c[ i ] = r;
        
      }// end for
      
      for( short j = 0; j < h; j = ( short )( j + 1 ) )
      {
        
        g.drawRGB( c, 0, w, x, y + j, w, 1, true );
        
      }// end for
      
    }
    else
    {
      
      // Masking drops the alpha byte, so r is drawn opaque here.
      g.setColor( r & 0xFFFFFF );
      g.fillRect( x, y, w, h );
      
    }// end if
    
    g.setColor( 0xA0A0A0 );
    g.drawLine( x - 1, y - 1, x + w - 1, y - 1 );
    g.drawLine( x - 1, y - 1, x - 1, y + h - 1 );
    g.setColor( 0x000000 );
    g.drawLine( x + w, y + h, x, y + h );
    g.drawLine( x + w, y + h, x + w, y );
    
  }// end method drawFrame
  
  static void refreshAll()
  {
    
    synchronized( Game.lock )
    {
      
      if( Game.resetRequested )
      {
        
        Game.resetRequested = false;
        Game.keys.clear();
        
      }// end if
      
      if( resetPending )
      {
        
        pendingSlots = new Widget[ 4 ];
        drawSlots = new Widget[ 4 ];
        // Adding this screen also calls invalidate when refreshEnabled is set.
        placeInPending( new BattleScreen( null, null, ( byte )-3, null ) );
        resetPending = false;
        
      }// end if
      
      Game.display.needsRepaint = true;
      
      for( byte i = 3; i >= 0; i = ( byte )( i - 1 ) )
      {
        
        if( pendingSlots[ i ] != null )
        {
          
          pendingSlots[ i ].update();
          
          // update may remove the widget from its slot, so the entry is read again before checking
          // active.
          if( pendingSlots[ i ] != null && !pendingSlots[ i ].active )
          {
            
            // Widgets in lower slots are not updated this frame; returning also releases
            // Game.lock.
            return;
            
          }// end if
          
        }// end if
        
      }// end for
      
    }// end synchronized block
    
  }// end method refreshAll
  
  /**
   * If every primary slot is empty, currentSlot keeps its previous value.
   */
  static void findActiveSlot()
  {
    
    for( byte i = 3; i >= 0; i = ( byte )( i - 1 ) )
    {
      
      if( primarySlots[ i ] != null )
      {
        
        currentSlot = i;
        break;
        
      }// end if
      
    }// end for
    
  }// end method findActiveSlot
  
  /**
   * Does nothing in this class; the slot methods call it with false on each widget they displace
   * or remove and with true on each widget they place.
   */
  void setActive( boolean a ) {}
  
  static void removeFromPrimary( Widget w )
  {
    
    if( w.slot >= 0 )
    {
      
      primarySlots[ w.slot ] = null;
      
    }// end if
    
    if( w.secondarySlot >= 0 )
    {
      
      secondarySlots[ w.secondarySlot ] = null;
      
    }// end if
    
    w.setActive( false );
    // Runs after the slots are cleared, so currentSlot can fall to a lower index.
    findActiveSlot();
    
    if( refreshEnabled )
    {
      
      Game.display.invalidate();
      
    }// end if
    
  }// end method removeFromPrimary
  
  /**
   * Unlike removeFromPrimary, leaves currentSlot as it is.
   */
  static void removeFromPending( Widget w )
  {
    
    if( w.slot >= 0 )
    {
      
      pendingSlots[ w.slot ] = null;
      
    }// end if
    
    if( w.secondarySlot >= 0 )
    {
      
      drawSlots[ w.secondarySlot ] = null;
      
    }// end if
    
    w.setActive( false );
    
    if( refreshEnabled )
    {
      
      Game.display.invalidate();
      
    }// end if
    
  }// end method removeFromPending
  
  static void placeInPrimary( Widget w )
  {
    
    Widget w1 = null, w2 = null;
    
    if( w.slot >= 0 )
    {
      
      w1 = primarySlots[ w.slot ];
      primarySlots[ w.slot ] = w;
      
    }// end if
    
    if( w.secondarySlot >= 0 )
    {
      
      w2 = secondarySlots[ w.secondarySlot ];
      secondarySlots[ w.secondarySlot ] = w;
      
    }// end if
    
    if( w1 != null )
    {
      
      w1.setActive( false );
      
    }// end if
    
    // A widget that held both positions is deactivated only once. If w itself held the slot, it is
    // deactivated and then reactivated below.
    if( w2 != null && w2 != w1 )
    {
      
      w2.setActive( false );
      
    }// end if
    
    // Runs after both arrays are written, so currentSlot can move up to w's slot.
    findActiveSlot();
    w.setActive( true );
    
    if( refreshEnabled )
    {
      
      Game.display.invalidate();
      
    }// end if
    
  }// end method placeInPrimary
  
  static void placeInPending( Widget w )
  {
    
    Widget w1 = null, w2 = null;
    
    if( w.slot >= 0 )
    {
      
      w1 = pendingSlots[ w.slot ];
      pendingSlots[ w.slot ] = w;
      
    }// end if
    
    if( w.secondarySlot >= 0 )
    {
      
      w2 = drawSlots[ w.secondarySlot ];
      drawSlots[ w.secondarySlot ] = w;
      
    }// end if
    
    if( w1 != null )
    {
      
      w1.setActive( false );
      
    }// end if
    
    if( w2 != null && w2 != w1 )
    {
      
      w2.setActive( false );
      
    }// end if
    
    w.setActive( true );
    
    if( refreshEnabled )
    {
      
      Game.display.invalidate();
      
    }// end if
    
  }// end method placeInPending
  
  /**
   * Does nothing in this class; refreshAll calls it on each pending widget it reaches.
   */
  void update() {}
  
  void attach( Widget w, byte i ) {}
  
  /**
   * Fixed texts picked by array index: status notices, the game's help and terms pages, and
   * prompts.
   */
  static String[] messageTexts = new String[]
  {
    
    "操作成功",
    "请稍候...",
    ( "游戏简介:\n" + 
      "  《四方之青龙珏》是一款大型养宠类rpg手机网络游戏，画面精美流" +
      "畅，具有非常强大的交互性和娱乐性。\n" + 
      "游戏规则:\n" + 
      "  玩家操纵自己创建的角色，在四方的世界中交友、杀敌、冒险...\n" + 
      "操作方法:\n" + 
      "  五键控制，即方向杆的上下左右和确定键，以及数字中的2（上）、8" + 
      "（下）、4（左）、6（右）和5（确认）键。\n" + 
      "客服电话 010-55501234(每天9:00~23:59)\n" + 
      "开发商:\n" + 
      "示例游戏工作室(Sample-Studio)\n" + 
      "互联网官方网站 http://www.studio.example\n" + 
      "wap网站:http://wap.studio.example" ),
    ( "《四方之青龙珏》服务条款\n" + 
      "欢迎申请使用我公司提供的在线游戏服务，为了保障您的权益，请在申" + 
      "请前详细阅读本条款。\n" + 
      "1.使用本服务所产生的网络使用费由用户承担。\n" + 
      "2.自觉遵守游戏公约和相关法律法规。\n" + 
      "3.本游戏软件、官网上所有的作品及资料，其著作权、专利权、商标专" + 
      "用权及其它知识产权，均为示例游戏工作室所有。\n" + 
      "4.我公司保留在特殊情况下中断或者停止本服务的权利。" ),
    "首次登录,请选择角色性别(选定后无法更改):",
    "购买",
    "出售",
    "族人",
    "族长",
    "当前打开,按下关闭",
    "当前关闭,按下打开",
    "正与服务器同步,若长时间无反应,请重新登录",
    "请稍后再发送四方消息"
    
  };
  
  /**
   * Mostly label and hint pairs in menu order, with null where an entry has no hint.
   */
  static String[] menuLabels = new String[]
  {
    
    "包袱", "查看和使用物品", "灵兽", "灵兽相关的信息和操作", 
    "查看消息", "查看最近收到的消息", "发送消息", "发送四方,衙役和部落消息", 
    "交友", "好友,查找附近玩家和指定玩家", "部落", "部落相关操作", 
    "系统", "系统功能", "继续游戏", "", "返回主菜单", 
    "返回主菜单，重新登录游戏", "药品", null, "辅助", null, "技能石", null, 
    "装备", null, "特殊", null, "任务", null, "乾坤袋", "将暂时不用的物品纳入乾坤袋", 
    
    "灵兽", "查看灵兽列表", "收化", "收化野生灵兽", "装备", "察看灵兽装备", 
    "改名", "修改灵兽昵称", "属性分配", "分配属性点", "备战", "设为备战灵兽", 
    "存放", "把灵兽放回炼妖炉", 
    
    "个人", "查看最近的个人消息", "公共", "查看最近的公共消息", "本地", 
    "查看最近的本地消息", "部落", "查看最近的部落消息", "四方", "给所有在线玩家发送消息", 
    "衙役", "给衙役发送消息", "本地", "给本地图内的玩家发送消息", "部落", 
    "给所有部落成员发送消息", 
    
    "定星盘", "查看随身灵兽", "炼妖炉", "查看炼妖炉中的灵兽", 
    "好友", "好友列表", "附近玩家", "附近的玩家", "搜索", "搜索指定玩家", 
    "私聊", null, "资料", null, "切磋", null, "偷袭", null, "交易", null, "加友", null, "断交", 
    null, "踢出", null, "禅让", null, 
    
    "排名", "部落排名", "查找", "查找部落", "创建", "创建部落", 
    "图腾", "选择图腾", "成员", "部落成员", "纳新", "处理加入申请", 
    "叛出", "离开部落", 
    
    "开始游戏", null, "注册账号", null, "帮助说明", null, 
    "继续游戏", null, "退出", null, "资料", "查看个人资料", 
    "设置", "系统设置", "修改密码", "修改登录密码", "换装", "换身行头", 
    "退出", "退出游戏", 
    
    "我方货单", null, "对方货单", "由对方设置", "取消", "取消交易", 
    "交易", "确认交易", "完成", null, "放入物品", null, "放入灵兽", null, 
    "放入金钱", null  
    
  };
  
    
}
