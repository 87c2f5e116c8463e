package com.elritor.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main          = 0x7f0b0022;
        public static int activity_login         = 0x7f0b0021;
        public static int activity_map_picker    = 0x7f0b0023;
        public static int activity_map_viewer    = 0x7f0b0024;
        public static int activity_house_detail  = 0x7f0b001f;
        public static int activity_publish_house = 0x7f0b0026;
        public static int activity_demand_match      = 0x7f0b001e;
        public static int fragment_messages          = 0x7f0b003d;
        public static int item_message               = 0x7f0b004a;
        public static int activity_chat              = 0x7f0b001c;
        public static int item_chat_msg              = 0x7f0b0043;
        public static int item_chat_msg_me           = 0x7f0b0044;
        public static int activity_image_viewer      = 0x7f0b0020;
        public static int item_contact               = 0x7f0b0045;
        public static int fragment_contacts          = 0x7f0b0039;
        public static int fragment_browse_demands    = 0x7f0b0038;
        public static int item_browse_demand         = 0x7f0b0041;
        public static int activity_publish_demand    = 0x7f0b0025;
        public static int activity_demand_detail     = 0x7f0b001d;
        public static int fragment_houses            = 0x7f0b003c;
        public static int item_house                 = 0x7f0b0048;
        public static int fragment_demands           = 0x7f0b003a;
        public static int item_demand                = 0x7f0b0046;
        public static int fragment_browse            = 0x7f0b0037;
        public static int item_browse_house          = 0x7f0b0042;
        public static int fragment_favorites         = 0x7f0b003b;
        public static int item_favorite              = 0x7f0b0047;
        public static int fragment_profile           = 0x7f0b003e;
        public static int item_match_house           = 0x7f0b0049;
    }
    public static final class id {
        private id() {}
        public static int fragmentContainer   = 0x7f0800ee;
        public static int tabLayout           = 0x7f0801de;
        public static int tabAll              = 0x7f0801dc;
        public static int tabSecond           = 0x7f0801e2;
        public static int tabNew              = 0x7f0801e0;
        public static int tabRent             = 0x7f0801e1;
        public static int tabBuy              = 0x7f0801dd;
        public static int llLocations         = 0x7f08011a;
        public static int etSearch            = 0x7f0800d1;
        public static int btnAddLocation      = 0x7f080058;
        public static int btnSearch           = 0x7f08006b;
        public static int btnMap              = 0x7f080064;
        public static int btnPublish          = 0x7f080068;
        public static int contactList         = 0x7f080085;
        public static int rvList              = 0x7f08019d;
        public static int progress            = 0x7f080187;
        public static int tvEmpty             = 0x7f080219;
        public static int tvUsername          = 0x7f08023c;
        public static int etUsername          = 0x7f0800d9;
        public static int etPassword          = 0x7f0800c9;
        public static int cbRemember          = 0x7f080072;
        public static int btnLogin            = 0x7f080062;
        public static int btnGuest            = 0x7f080061;
        public static int webView             = 0x7f08024b;
        public static int etKeyword           = 0x7f0800c6;
        public static int locationList        = 0x7f08011b;
        public static int btnMore             = 0x7f080067;
        public static int vpImages            = 0x7f08024a;
        public static int tvIndicator         = 0x7f08021d;
        public static int tvTitle             = 0x7f080238;
        public static int tvMeta              = 0x7f080224;
        public static int tvPrice             = 0x7f080229;
        public static int tvPriceLabel        = 0x7f08022a;
        public static int tvUnitPriceLabel    = 0x7f08023a;
        public static int tvTags              = 0x7f080235;
        public static int btnBack             = 0x7f080059;
        public static int llImages            = 0x7f080119;
        public static int tvType              = 0x7f080239;
        public static int tvStatus            = 0x7f080233;
        public static int etPrice             = 0x7f0800ca;
        public static int etUnitPrice         = 0x7f0800d8;
        public static int etArea              = 0x7f0800b7;
        public static int etRoom              = 0x7f0800ce;
        public static int etHall              = 0x7f0800c1;
        public static int etToilet            = 0x7f0800d4;
        public static int etTotalFloor        = 0x7f0800d7;
        public static int etFloor             = 0x7f0800be;
        public static int etBuildYear         = 0x7f0800ba;
        public static int etAddress           = 0x7f0800b6;
        public static int etContent           = 0x7f0800bb;
        public static int etQq               = 0x7f0800cd;
        public static int btnSubmit          = 0x7f08006d;
        public static int rowRoom             = 0x7f080199;
        public static int rowTime             = 0x7f08019a;
        public static int etServiceArea       = 0x7f0800d2;
        public static int etIntro             = 0x7f0800c5;
        public static int etNickname          = 0x7f0800c8;
        public static int etWechat            = 0x7f0800da;
        public static int etAreaMin           = 0x7f0800b9;
        public static int etAreaMax           = 0x7f0800b8;
        public static int etYearMin           = 0x7f0800dc;
        public static int etYearMax           = 0x7f0800db;
        public static int etFloorMin          = 0x7f0800c0;
        public static int etFloorMax          = 0x7f0800bf;
        public static int etRoomMin           = 0x7f0800d0;
        public static int etRoomMax           = 0x7f0800cf;
        public static int tvAreaRange         = 0x7f080211;
        public static int cardContent         = 0x7f080071;
        public static int etPriceMin          = 0x7f0800cc;
        public static int etPriceMax          = 0x7f0800cb;
        public static int etHallMin           = 0x7f0800c3;
        public static int etHallMax           = 0x7f0800c2;
        public static int etToiletMin         = 0x7f0800d6;
        public static int etToiletMax         = 0x7f0800d5;
        public static int tvPriceRange        = 0x7f08022b;
        public static int tvAvatar  = 0x7f080212;
        public static int tvName    = 0x7f080227;
        public static int tvContact = 0x7f080215;
        public static int tvPhone   = 0x7f080228;
        public static int spCity    = 0x7f0801c0;
        public static int spDistrict= 0x7f0801c1;
        public static int spPropertyType = 0x7f0801c5;
        public static int rgDeal    = 0x7f080192;
        public static int rbSale    = 0x7f08018e;
        public static int rbRent    = 0x7f08018d;
        public static int tvTime    = 0x7f080236;
        public static int spFitment = 0x7f0801c4;
        public static int spElevator= 0x7f0801c2;
        public static int spFace       = 0x7f0801c3;
        public static int etTitle      = 0x7f0800d3;
        public static int etEstate     = 0x7f0800bd;
        public static int tvEstateTip  = 0x7f08021a;
        public static int rgDemandType        = 0x7f080193;
        public static int rbBuy               = 0x7f08018c;
        public static int tvInfo              = 0x7f08021e;
        public static int etEmail             = 0x7f0800bc;
        public static int tvVerify            = 0x7f08023d;
        public static int tvRole              = 0x7f08022f;
        public static int tvScore             = 0x7f080231;
        public static int tvMsgTime           = 0x7f080226;
        public static int tvUnread            = 0x7f08023b;
        public static int btnLogout           = 0x7f080063;
        public static int rvChat              = 0x7f08019c;
        public static int btnSend             = 0x7f08006c;
        public static int etInput             = 0x7f0800c4;
        public static int btnDelete           = 0x7f08005c;
        public static int btnToggle           = 0x7f08006e;
        public static int btnClose            = 0x7f08005a;
        public static int tvDetail            = 0x7f080218;
        public static int btnMatch              = 0x7f080066;
        public static int btnDetail             = 0x7f08005d;
        public static int btnSave               = 0x7f08006a;
        public static int btnMapPick            = 0x7f080065;
        public static int btnConsult            = 0x7f08005b;
        public static int btnRemove             = 0x7f080069;
        public static int btnFollow             = 0x7f080060;
        public static int galleryCard           = 0x7f0800f1;
        public static int galleryLayout         = 0x7f0800f2;
        public static int tvPublishTime         = 0x7f08022d;
        public static int btnEstateSearch       = 0x7f08005e;
        public static int btnFitment            = 0x7f08005f;
        public static int tvHint                   = 0x7f08021c;
        public static int etKitchen               = 0x7f0800c7;
        public static int spUrgency               = 0x7f0801c6;
        public static int tvAddr                  = 0x7f080210;
        public static int tvChatName              = 0x7f080213;
        public static int tvChatSub               = 0x7f080214;
        public static int tvContent               = 0x7f080216;
        public static int tvDeal                  = 0x7f080217;
        public static int tvHello                 = 0x7f08021b;
        public static int tvInfoDemand            = 0x7f08021f;
        public static int tvInfoHouse             = 0x7f080220;
        public static int tvInfoPhone             = 0x7f080221;
        public static int tvInfoReg               = 0x7f080222;
        public static int tvLocation              = 0x7f080223;
        public static int tvMsg                   = 0x7f080225;
        public static int tvPropertyType          = 0x7f08022c;
        public static int tvRemark                = 0x7f08022e;
        public static int tvRoom                  = 0x7f080230;
        public static int tvSpec                  = 0x7f080232;
        public static int tvSummary               = 0x7f080234;
        public static int tvTip                   = 0x7f080237;
    }
    public static final class drawable {
        private drawable() {}
        public static int edit_bg      = 0x7f07008d;
        public static int btn_outline  = 0x7f070081;
        public static int bg_card      = 0x7f07007c;
        public static int badge        = 0x7f07007a;
        public static int badge_unread = 0x7f07007b;
        public static int avatar_circle = 0x7f070077;
        public static int bubble_me    = 0x7f070086;
        public static int bubble_other = 0x7f070087;
        public static int ic_stat_message = 0x7f0700a1;
        public static int ic_launcher_foreground = 0x7f070098;
    }
    public static final class color {
        private color() {}
        public static int primary      = 0x7f0502f0;
        public static int primaryDark  = 0x7f0502f1;
        public static int pageBg       = 0x7f0502ef;
        public static int badgeInfo   = 0x7f050022;
        public static int badgeDanger = 0x7f050021;
        public static int roleUser    = 0x7f0502fe;
        public static int roleAgent   = 0x7f0502fc;
        public static int roleCompany = 0x7f0502fd;
        public static int textMain = 0x7f050309;
        public static int textSub  = 0x7f05030a;
        public static int darkHeader = 0x7f050031;
        public static int white      = 0x7f05030d;
    }
    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f10020b;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
