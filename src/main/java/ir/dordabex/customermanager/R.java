package ir.dordabex.customermanager;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int asa_enter_fade = 2130771980;

        public static int asa_enter_fade_slide = 2130771981;

        public static int asa_exit_fade = 2130771982;

        public static int asa_exit_fade_slide = 2130771983;

        public static int dialog_enter = 2130772000;

        public static int dialog_exit = 2130772001;

        public static int drawer_in = 2130772002;

        public static int drawer_out = 2130772003;
    }

    public static final class array {

        private array() {
        }

        public static int plate_letters = 2130903045;

        public static int service_types = 2130903046;
    }

    public static final class color {

        private color() {
        }

        public static int asa_accent = 2131099677;

        public static int asa_accent_pressed = 2131099678;

        public static int asa_accent_soft = 2131099679;

        public static int asa_bg = 2131099680;

        public static int asa_blue = 2131099681;

        public static int asa_border = 2131099682;

        public static int asa_chat_user_bg = 2131099683;

        public static int asa_danger = 2131099684;

        public static int asa_danger_bg = 2131099685;

        public static int asa_glass_blue = 2131099686;

        public static int asa_glass_blue_border = 2131099687;

        public static int asa_glass_border = 2131099688;

        public static int asa_glass_emerald = 2131099689;

        public static int asa_glass_emerald_border = 2131099690;

        public static int asa_glass_orange = 2131099691;

        public static int asa_glass_orange_border = 2131099692;

        public static int asa_glass_white = 2131099693;

        public static int asa_gray_dark = 2131099694;

        public static int asa_gray_light = 2131099695;

        public static int asa_gray_medium = 2131099696;

        public static int asa_header_bg = 2131099697;

        public static int asa_holiday = 2131099698;

        public static int asa_in_progress = 2131099699;

        public static int asa_in_progress_bg = 2131099700;

        public static int asa_navy = 2131099701;

        public static int asa_navy_dark = 2131099702;

        public static int asa_navy_light = 2131099703;

        public static int asa_orange = 2131099704;

        public static int asa_orange_dark = 2131099705;

        public static int asa_primary = 2131099706;

        public static int asa_received = 2131099707;

        public static int asa_received_bg = 2131099708;

        public static int asa_success = 2131099709;

        public static int asa_success_bg = 2131099710;

        public static int asa_surface = 2131099711;

        public static int asa_surface_elevated = 2131099712;

        public static int asa_text_disabled = 2131099713;

        public static int asa_text_primary = 2131099714;

        public static int asa_text_secondary = 2131099715;

        public static int asa_warning = 2131099716;

        public static int asa_warning_bg = 2131099717;

        public static int background_dark = 2131099718;

        public static int background_light = 2131099721;

        public static int black = 2131099725;

        public static int intake_in_progress = 2131099788;

        public static int intake_in_progress_bg = 2131099789;

        public static int intake_received = 2131099790;

        public static int intake_received_bg = 2131099791;

        public static int notice_critical = 2131100443;

        public static int notice_info = 2131100444;

        public static int notice_warning = 2131100445;

        public static int splash_brand = 2131100462;

        public static int splash_brand_sub = 2131100463;

        public static int splash_version = 2131100464;

        public static int st_appointment = 2131100465;

        public static int st_appointment_bg = 2131100466;

        public static int st_canceled = 2131100467;

        public static int st_canceled_bg = 2131100468;

        public static int st_delivered = 2131100469;

        public static int st_delivered_bg = 2131100470;

        public static int st_in_progress = 2131100471;

        public static int st_in_progress_bg = 2131100472;

        public static int st_ready = 2131100473;

        public static int st_ready_bg = 2131100474;

        public static int st_received = 2131100475;

        public static int st_received_bg = 2131100476;

        public static int status_near = 2131100477;

        public static int status_near_bg = 2131100478;

        public static int status_normal = 2131100479;

        public static int status_normal_bg = 2131100480;

        public static int status_overdue = 2131100481;

        public static int status_overdue_bg = 2131100482;

        public static int surface_dark = 2131100483;

        public static int surface_light = 2131100484;

        public static int text_field_stroke = 2131100491;

        public static int white = 2131100494;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_accent_bar_blue = 2131230841;

        public static int bg_ai_bubble_assistant = 2131230842;

        public static int bg_ai_bubble_user = 2131230843;

        public static int bg_ai_composer = 2131230844;

        public static int bg_ai_input = 2131230845;

        public static int bg_ai_model_chip = 2131230846;

        public static int bg_ai_send = 2131230847;

        public static int bg_ai_toggle_off = 2131230848;

        public static int bg_ai_toggle_on = 2131230849;

        public static int bg_avatar_circle = 2131230850;

        public static int bg_badge_dot = 2131230851;

        public static int bg_bottom_nav = 2131230852;

        public static int bg_card_elevated = 2131230853;

        public static int bg_circle_button_light = 2131230854;

        public static int bg_circle_call = 2131230855;

        public static int bg_circle_card = 2131230856;

        public static int bg_circle_edit = 2131230857;

        public static int bg_circle_location = 2131230858;

        public static int bg_circle_sms = 2131230859;

        public static int bg_circle_whatsapp = 2131230860;

        public static int bg_dashed_add = 2131230861;

        public static int bg_dialog_handle = 2131230862;

        public static int bg_dot_active = 2131230863;

        public static int bg_dot_green = 2131230864;

        public static int bg_dot_inactive = 2131230865;

        public static int bg_glass_button_cancel = 2131230866;

        public static int bg_glass_button_confirm = 2131230867;

        public static int bg_glass_card_emerald = 2131230868;

        public static int bg_glass_dialog = 2131230869;

        public static int bg_glass_row = 2131230870;

        public static int bg_glass_row_selected = 2131230871;

        public static int bg_glass_search = 2131230872;

        public static int bg_glass_tile_blue = 2131230873;

        public static int bg_glass_tile_green = 2131230874;

        public static int bg_glass_tile_orange = 2131230875;

        public static int bg_glass_tile_purple = 2131230876;

        public static int bg_icon_badge = 2131230877;

        public static int bg_icon_circle_blue = 2131230878;

        public static int bg_icon_circle_green = 2131230879;

        public static int bg_icon_circle_orange = 2131230880;

        public static int bg_icon_circle_purple = 2131230881;

        public static int bg_pill_accent = 2131230882;

        public static int bg_plate_field = 2131230883;

        public static int bg_plate_frame = 2131230884;

        public static int bg_plate_iran_strip = 2131230885;

        public static int bg_sheet_top = 2131230886;

        public static int bg_signature_pad = 2131230887;

        public static int bg_spinner = 2131230888;

        public static int bg_splash = 2131230889;

        public static int bg_splash_rule = 2131230890;

        public static int bg_stat_pill = 2131230891;

        public static int bg_status_chip = 2131230892;

        public static int dashboard_poster_1 = 2131230901;

        public static int dashboard_poster_2 = 2131230902;

        public static int ic_ai_arrow_up = 2131230910;

        public static int ic_ai_chevron_down = 2131230911;

        public static int ic_ai_file = 2131230912;

        public static int ic_ai_mic = 2131230913;

        public static int ic_ai_plus = 2131230914;

        public static int ic_chat_edit = 2131230922;

        public static int ic_chat_menu = 2131230923;

        public static int ic_chat_new = 2131230924;

        public static int ic_chevron_left = 2131230925;

        public static int ic_info_outline = 2131230928;

        public static int ic_launcher_logo = 2131230930;

        public static int ic_nav_appointments = 2131230938;

        public static int ic_nav_customers = 2131230939;

        public static int ic_nav_dashboard = 2131230940;

        public static int ic_nav_reports = 2131230941;

        public static int ic_nav_settings = 2131230942;

        public static int ic_rounded_add = 2131230943;

        public static int ic_rounded_add_user_flat = 2131230944;

        public static int ic_rounded_arrow_back = 2131230945;

        public static int ic_rounded_assistant = 2131230946;

        public static int ic_rounded_calendar = 2131230947;

        public static int ic_rounded_call = 2131230948;

        public static int ic_rounded_car = 2131230949;

        public static int ic_rounded_card = 2131230950;

        public static int ic_rounded_chart = 2131230951;

        public static int ic_rounded_check = 2131230952;

        public static int ic_rounded_clipboard = 2131230953;

        public static int ic_rounded_copy = 2131230954;

        public static int ic_rounded_delete = 2131230955;

        public static int ic_rounded_diag = 2131230956;

        public static int ic_rounded_download = 2131230957;

        public static int ic_rounded_edit = 2131230958;

        public static int ic_rounded_folder = 2131230959;

        public static int ic_rounded_help = 2131230960;

        public static int ic_rounded_history = 2131230961;

        public static int ic_rounded_menu = 2131230962;

        public static int ic_rounded_money = 2131230963;

        public static int ic_rounded_moon = 2131230964;

        public static int ic_rounded_person = 2131230965;

        public static int ic_rounded_reception = 2131230966;

        public static int ic_rounded_refresh = 2131230967;

        public static int ic_rounded_reminder = 2131230968;

        public static int ic_rounded_search = 2131230969;

        public static int ic_rounded_share_location = 2131230970;

        public static int ic_rounded_sms = 2131230971;

        public static int ic_rounded_sun = 2131230972;

        public static int ic_rounded_wrench = 2131230973;

        public static int ic_service_ball = 2131230975;

        public static int ic_service_generic = 2131230976;

        public static int ic_service_hydraulic = 2131230977;

        public static int ic_service_shock = 2131230978;

        public static int ic_service_steering = 2131230979;
    }

    public static final class font {

        private font() {
        }

        public static int vazirmatn = 2131296256;

        public static int vazirmatn_bold = 2131296257;

        public static int vazirmatn_medium = 2131296258;

        public static int vazirmatn_regular = 2131296259;
    }

    public static final class id {

        private id() {
        }

        public static int badgeAppointments = 2131361879;

        public static int badgeDueServices = 2131361880;

        public static int bottomActionBar = 2131361888;

        public static int bottomNavContainer = 2131361889;

        public static int buttonAddAppointment = 2131361894;

        public static int buttonAddCost = 2131361895;

        public static int buttonAddHistoricalService = 2131361896;

        public static int buttonAddIntake = 2131361897;

        public static int buttonAddOperation = 2131361898;

        public static int buttonAddPart = 2131361899;

        public static int buttonAddPhoto = 2131361900;

        public static int buttonAddVehicle = 2131361901;

        public static int buttonAiWrite = 2131361902;

        public static int buttonAnalysisExport = 2131361903;

        public static int buttonAppointmentStatus = 2131361904;

        public static int buttonAttach = 2131361905;

        public static int buttonBackToIntake = 2131361906;

        public static int buttonBackToRepair = 2131361907;

        public static int buttonBackup = 2131361908;

        public static int buttonCall = 2131361909;

        public static int buttonCallIdAutostart = 2131361910;

        public static int buttonCallIdNotificationSettings = 2131361911;

        public static int buttonCancelEdit = 2131361912;

        public static int buttonCheckUpdate = 2131361913;

        public static int buttonClearCache = 2131361914;

        public static int buttonCloseViewer = 2131361915;

        public static int buttonConvertToIntake = 2131361916;

        public static int buttonCopyMessage = 2131361917;

        public static int buttonCustomerInsights = 2131361918;

        public static int buttonDate = 2131361919;

        public static int buttonDelete = 2131361920;

        public static int buttonDeleteArchived = 2131361921;

        public static int buttonDeliveryDate = 2131361922;

        public static int buttonDetectLocation = 2131361923;

        public static int buttonDevices = 2131361924;

        public static int buttonDialogCancel = 2131361925;

        public static int buttonDialogConfirm = 2131361926;

        public static int buttonDialogNeutral = 2131361927;

        public static int buttonDueDate = 2131361928;

        public static int buttonEdit = 2131361929;

        public static int buttonEditCustomer = 2131361930;

        public static int buttonEditMessage = 2131361931;

        public static int buttonEditTemplate = 2131361932;

        public static int buttonFaq = 2131361933;

        public static int buttonFinish = 2131361934;

        public static int buttonFromDate = 2131361935;

        public static int buttonGenerateInvoice = 2131361936;

        public static int buttonGuide = 2131361937;

        public static int buttonHistory = 2131361938;

        public static int buttonHistoryInvoicePdf = 2131361939;

        public static int buttonInfoServiceHistory = 2131361940;

        public static int buttonInsightCall = 2131361941;

        public static int buttonInsightSms = 2131361942;

        public static int buttonIntakeDate = 2131361943;

        public static int buttonInvite = 2131361944;

        public static int buttonInvoicePdf = 2131361945;

        public static int buttonManageServices = 2131361946;

        public static int buttonMarkDelivered = 2131361947;

        public static int buttonMarkReady = 2131361948;

        public static int buttonMic = 2131361949;

        public static int buttonModeCash = 2131361950;

        public static int buttonModeInstallment = 2131361951;

        public static int buttonNewChat = 2131361952;

        public static int buttonNextImage = 2131361953;

        public static int buttonNextPhase = 2131361954;

        public static int buttonOrphanRecords = 2131361955;

        public static int buttonPerServiceReminders = 2131361957;

        public static int buttonPerformance = 2131361958;

        public static int buttonPeriodMonth = 2131361959;

        public static int buttonPeriodWeek = 2131361960;

        public static int buttonPeriodYear = 2131361961;

        public static int buttonPickBackupFolder = 2131361962;

        public static int buttonPickDate = 2131361963;

        public static int buttonPrevImage = 2131361964;

        public static int buttonPrimary = 2131361965;

        public static int buttonPurchase = 2131361966;

        public static int buttonRateRange = 2131361967;

        public static int buttonReceipt = 2131361968;

        public static int buttonRegenerate = 2131361969;

        public static int buttonReminderTime = 2131361970;

        public static int buttonRemoveFile = 2131361971;

        public static int buttonRemoveImage = 2131361972;

        public static int buttonRenewBanner = 2131361973;

        public static int buttonReopen = 2131361974;

        public static int buttonReopenArchived = 2131361975;

        public static int buttonRestore = 2131361976;

        public static int buttonRestoreWorkshopProfile = 2131361977;

        public static int buttonSave = 2131361978;

        public static int buttonSaveAi = 2131361979;

        public static int buttonSaveAll = 2131361980;

        public static int buttonSaveDelivery = 2131361981;

        public static int buttonSavePhoto = 2131361982;

        public static int buttonSaveRepair = 2131361983;

        public static int buttonSaveServices = 2131361984;

        public static int buttonSecondary = 2131361985;

        public static int buttonSectionLate = 2131361986;

        public static int buttonSectionLoyal = 2131361987;

        public static int buttonSectionValuable = 2131361988;

        public static int buttonSelectAll = 2131361989;

        public static int buttonSelectFaults = 2131361990;

        public static int buttonSelectModel = 2131361991;

        public static int buttonSelectVehicleType = 2131361992;

        public static int buttonSend = 2131361993;

        public static int buttonSendCard = 2131361994;

        public static int buttonSendConfirmSms = 2131361995;

        public static int buttonSendLocation = 2131361996;

        public static int buttonSendOverdue = 2131361997;

        public static int buttonSendSms = 2131361998;

        public static int buttonSendToday = 2131361999;

        public static int buttonSendWeek = 2131362000;

        public static int buttonServiceDate = 2131362001;

        public static int buttonServiceInterval = 2131362002;

        public static int buttonSetReminder = 2131362003;

        public static int buttonSharePdf = 2131362004;

        public static int buttonSms = 2131362005;

        public static int buttonSmsPermission = 2131362006;

        public static int buttonSmsSim = 2131362007;

        public static int buttonSubscription = 2131362008;

        public static int buttonSubscriptionActivate = 2131362009;

        public static int buttonSubscriptionClose = 2131362010;

        public static int buttonSupportWhatsApp = 2131362011;

        public static int buttonTeamUsers = 2131362012;

        public static int buttonTime = 2131362013;

        public static int buttonToDate = 2131362014;

        public static int buttonToggleArchive = 2131362015;

        public static int buttonUpgrade = 2131362016;

        public static int buttonWhatsApp = 2131362017;

        public static int buttonWorkshopSettings = 2131362018;

        public static int buttonWorkspace = 2131362019;

        public static int cardContainer = 2131362023;

        public static int cardDayReview = 2131362024;

        public static int cardHeader = 2131362025;

        public static int cardInvHeader = 2131362026;

        public static int cardStatCount = 2131362027;

        public static int cardStatFuture = 2131362028;

        public static int cardStatToday = 2131362029;

        public static int cardSubscription = 2131362030;

        public static int cardTodayAppointments = 2131362031;

        public static int cardTodayDueServices = 2131362032;

        public static int cardTotals = 2131362033;

        public static int cardVehicleQr = 2131362034;

        public static int chartCity = 2131362044;

        public static int chartCustomers = 2131362045;

        public static int chartFinanceBreakdown = 2131362046;

        public static int chartMain = 2131362047;

        public static int chartProvince = 2131362048;

        public static int chartServices = 2131362049;

        public static int chartVehicles = 2131362050;

        public static int chartWeekdays = 2131362051;

        public static int checkboxSelect = 2131362053;

        public static int chipMetricRevenue = 2131362055;

        public static int chipMetricTicket = 2131362056;

        public static int chipMetricVisits = 2131362057;

        public static int chipModel = 2131362058;

        public static int chipPendingFilter = 2131362059;

        public static int clockTimePicker = 2131362065;

        public static int composer = 2131362069;

        public static int containerCohorts = 2131362074;

        public static int containerInsights = 2131362075;

        public static int containerModelFilter = 2131362076;

        public static int containerPerformance = 2131362077;

        public static int containerSeasonMonths = 2131362078;

        public static int containerSeasonality = 2131362079;

        public static int containerSources = 2131362080;

        public static int dashboardPosterSlider = 2131362093;

        public static int dividerTotals = 2131362114;

        public static int editAccount1 = 2131362129;

        public static int editAccount2 = 2131362130;

        public static int editAccount3 = 2131362131;

        public static int editAccount4 = 2131362132;

        public static int editAddress = 2131362133;

        public static int editAddressDetail = 2131362134;

        public static int editAmountPaid = 2131362135;

        public static int editApiKey = 2131362136;

        public static int editCard1 = 2131362137;

        public static int editCard1Owner = 2131362138;

        public static int editCard2 = 2131362139;

        public static int editCard2Owner = 2131362140;

        public static int editCard3 = 2131362141;

        public static int editCard3Owner = 2131362142;

        public static int editCard4 = 2131362143;

        public static int editCard4Owner = 2131362144;

        public static int editComplaints = 2131362145;

        public static int editCustomModel = 2131362146;

        public static int editDeposit = 2131362147;

        public static int editDialogSearch = 2131362148;

        public static int editDiscountValue = 2131362149;

        public static int editDueMileage = 2131362150;

        public static int editLaborCost = 2131362151;

        public static int editMapsLink = 2131362152;

        public static int editMessage = 2131362153;

        public static int editMileage = 2131362154;

        public static int editMobile = 2131362155;

        public static int editModel = 2131362156;

        public static int editName = 2131362157;

        public static int editNote = 2131362158;

        public static int editOwnerName = 2131362159;

        public static int editPhone = 2131362160;

        public static int editPlateCity = 2131362161;

        public static int editPlateThreeDigit = 2131362162;

        public static int editPlateTwoDigit = 2131362163;

        public static int editReason = 2131362164;

        public static int editReferralCode = 2131362165;

        public static int editReminderMonths = 2131362166;

        public static int editSearch = 2131362167;

        public static int editSearchDiag = 2131362168;

        public static int editSecondaryPhone = 2131362169;

        public static int editServiceOdometer = 2131362170;

        public static int editTechnicianNote = 2131362171;

        public static int editWarranty = 2131362172;

        public static int editWorkshopName = 2131362173;

        public static int fabAddCustomer = 2131362185;

        public static int fabAddDiagVehicle = 2131362186;

        public static int frameSend = 2131362206;

        public static int groupAccount = 2131362214;

        public static int groupBackup = 2131362215;

        public static int groupCallerId = 2131362216;

        public static int groupDiscountType = 2131362217;

        public static int groupHelp = 2131362218;

        public static int groupSms = 2131362219;

        public static int groupSubscription = 2131362220;

        public static int groupTools = 2131362221;

        public static int groupWorkshop = 2131362222;

        public static int iconAssistant = 2131362234;

        public static int imageAttachment = 2131362240;

        public static int imageCheck = 2131362241;

        public static int imageFull = 2131362242;

        public static int imageHeaderExpand = 2131362243;

        public static int imageInvExpand = 2131362244;

        public static int imagePreview = 2131362245;

        public static int imageServiceIcon = 2131362246;

        public static int labelCustomer = 2131362258;

        public static int labelFaults = 2131362259;

        public static int layoutAcks = 2131362262;

        public static int layoutAcksSection = 2131362263;

        public static int layoutAmountPaid = 2131362264;

        public static int layoutArchive = 2131362265;

        public static int layoutArchiveSection = 2131362266;

        public static int layoutBranches = 2131362267;

        public static int layoutCosts = 2131362268;

        public static int layoutCustomModel = 2131362269;

        public static int layoutCustomRange = 2131362270;

        public static int layoutDayStrip = 2131362271;

        public static int layoutDeposit = 2131362272;

        public static int layoutDetail = 2131362273;

        public static int layoutDiscountValue = 2131362274;

        public static int layoutDueMileage = 2131362275;

        public static int layoutEntitlements = 2131362276;

        public static int layoutExamples = 2131362277;

        public static int layoutFinanceContent = 2131362278;

        public static int layoutGroupList = 2131362279;

        public static int layoutHeaderDetails = 2131362280;

        public static int layoutInvCosts = 2131362281;

        public static int layoutInvDetails = 2131362282;

        public static int layoutInvOperations = 2131362283;

        public static int layoutInvParts = 2131362284;

        public static int layoutInvoiceSection = 2131362285;

        public static int layoutLaborCost = 2131362286;

        public static int layoutNote = 2131362287;

        public static int layoutOperations = 2131362288;

        public static int layoutOrderStatuses = 2131362289;

        public static int layoutParts = 2131362290;

        public static int layoutPaymentMode = 2131362291;

        public static int layoutPhotos = 2131362292;

        public static int layoutPhotosSection = 2131362293;

        public static int layoutReferralCode = 2131362294;

        public static int layoutRepairPhotos = 2131362295;

        public static int layoutRepairPhotosSection = 2131362296;

        public static int layoutSearch = 2131362297;

        public static int layoutSections = 2131362298;

        public static int layoutServiceCheckboxes = 2131362299;

        public static int layoutServiceOdometer = 2131362300;

        public static int layoutSnapshotSection = 2131362301;

        public static int layoutStatsContent = 2131362302;

        public static int navAppointments = 2131362371;

        public static int navAppointmentsIcon = 2131362372;

        public static int navAppointmentsLabel = 2131362373;

        public static int navCustomers = 2131362374;

        public static int navCustomersIcon = 2131362375;

        public static int navCustomersLabel = 2131362376;

        public static int navDashboard = 2131362377;

        public static int navDashboardIcon = 2131362378;

        public static int navDashboardLabel = 2131362379;

        public static int navReports = 2131362380;

        public static int navReportsIcon = 2131362381;

        public static int navReportsLabel = 2131362382;

        public static int navSettings = 2131362383;

        public static int navSettingsIcon = 2131362384;

        public static int navSettingsLabel = 2131362385;

        public static int posterDot1 = 2131362439;

        public static int posterDot2 = 2131362440;

        public static int posterIndicator = 2131362441;

        public static int progressInsights = 2131362443;

        public static int progressPerformance = 2131362444;

        public static int progressPlans = 2131362445;

        public static int quickAppointment = 2131362448;

        public static int quickIntake = 2131362449;

        public static int radioDate = 2131362451;

        public static int radioDateMileage = 2131362452;

        public static int radioDiscountAmount = 2131362453;

        public static int radioDiscountNone = 2131362454;

        public static int radioDiscountPercent = 2131362455;

        public static int radioGroupYearType = 2131362456;

        public static int radioMileage = 2131362457;

        public static int radioReminderMode = 2131362458;

        public static int radioYearMiladi = 2131362459;

        public static int radioYearShamsi = 2131362460;

        public static int recyclerDialogItems = 2131362463;

        public static int recyclerInsights = 2131362464;

        public static int recyclerMessages = 2131362465;

        public static int recyclerPlans = 2131362466;

        public static int recyclerViewCustomers = 2131362467;

        public static int recyclerViewDiag = 2131362468;

        public static int recyclerViewFeed = 2131362469;

        public static int recyclerViewIntakes = 2131362470;

        public static int recyclerViewOverdue = 2131362471;

        public static int recyclerViewPast = 2131362472;

        public static int recyclerViewSchedule = 2131362473;

        public static int recyclerViewSelect = 2131362474;

        public static int recyclerViewTimeline = 2131362475;

        public static int recyclerViewToday = 2131362476;

        public static int recyclerViewUpcoming = 2131362477;

        public static int recyclerViewVehicles = 2131362478;

        public static int recyclerViewWeek = 2131362479;

        public static int rowActions = 2131362487;

        public static int rowContainer = 2131362488;

        public static int rowCostsHeader = 2131362489;

        public static int rowDiagFilter = 2131362490;

        public static int rowEditBanner = 2131362491;

        public static int rowFilePreview = 2131362492;

        public static int rowGroupAccount = 2131362493;

        public static int rowGroupBackup = 2131362494;

        public static int rowGroupCallerId = 2131362495;

        public static int rowGroupHelp = 2131362496;

        public static int rowGroupSms = 2131362497;

        public static int rowGroupSubscription = 2131362498;

        public static int rowGroupTools = 2131362499;

        public static int rowGroupWorkshop = 2131362500;

        public static int rowImagePreview = 2131362501;

        public static int rowInvoiceButtons = 2131362502;

        public static int rowPlanTest = 2131362503;

        public static int scrollChartCustomers = 2131362511;

        public static int scrollChartMain = 2131362512;

        public static int scrollChartWeekdays = 2131362513;

        public static int scrollModelFilter = 2131362516;

        public static int scrollSeasonMonths = 2131362517;

        public static int scrollWelcome = 2131362519;

        public static int sectionAdmin = 2131362531;

        public static int spinnerCity = 2131362552;

        public static int spinnerCustomer = 2131362553;

        public static int spinnerDateRange = 2131362554;

        public static int spinnerGender = 2131362555;

        public static int spinnerPlateLetter = 2131362556;

        public static int spinnerProvider = 2131362557;

        public static int spinnerProvince = 2131362558;

        public static int spinnerReferralSource = 2131362559;

        public static int spinnerReminder = 2131362560;

        public static int spinnerVehicle = 2131362561;

        public static int spinnerYear = 2131362562;

        public static int swipeRefresh = 2131362584;

        public static int switchAutoSend = 2131362585;

        public static int switchCallIdentification = 2131362586;

        public static int switchPredictedMileage = 2131362587;

        public static int switchPromoMessages = 2131362588;

        public static int switchShowAllModels = 2131362589;

        public static int tabFinance = 2131362590;

        public static int tabStatistics = 2131362592;

        public static int textActiveCustomers = 2131362608;

        public static int textAmount = 2131362609;

        public static int textAppVersion = 2131362610;

        public static int textAppointmentInfo = 2131362611;

        public static int textAutoBackupNote = 2131362612;

        public static int textBackToGroups = 2131362613;

        public static int textBackupFolder = 2131362614;

        public static int textBrand = 2131362615;

        public static int textBrandSub = 2131362616;

        public static int textBreakdownExtra = 2131362617;

        public static int textBreakdownLabor = 2131362618;

        public static int textBreakdownOperations = 2131362619;

        public static int textBreakdownParts = 2131362620;

        public static int textBubble = 2131362621;

        public static int textCacheInfo = 2131362622;

        public static int textCallIdStatus = 2131362623;

        public static int textChartCustomersDetail = 2131362624;

        public static int textChartMainDetail = 2131362625;

        public static int textChartWeekdaysDetail = 2131362626;

        public static int textConflictWarning = 2131362627;

        public static int textCountMonth = 2131362628;

        public static int textCountWeek = 2131362629;

        public static int textCurrentPhase = 2131362630;

        public static int textCustomerName = 2131362631;

        public static int textCustomerVehicle = 2131362632;

        public static int textDate = 2131362633;

        public static int textDateLabel = 2131362634;

        public static int textDayHeader = 2131362635;

        public static int textDeposit = 2131362636;

        public static int textDepositInWords = 2131362637;

        public static int textDetailTitle = 2131362638;

        public static int textDetails = 2131362639;

        public static int textDiagBrandModel = 2131362640;

        public static int textDiagCode = 2131362641;

        public static int textDiagDeviceNote = 2131362642;

        public static int textDiagEmpty = 2131362643;

        public static int textDiagName = 2131362644;

        public static int textDiagStatus = 2131362645;

        public static int textDiagSubmittedBy = 2131362646;

        public static int textDialogCounter = 2131362647;

        public static int textDialogEmpty = 2131362648;

        public static int textDialogTitle = 2131362649;

        public static int textDiscount = 2131362650;

        public static int textDiscountTitle = 2131362651;

        public static int textDueDate = 2131362652;

        public static int textDueMileageResult = 2131362653;

        public static int textEmpty = 2131362654;

        public static int textEmptyOverdue = 2131362655;

        public static int textEmptyPast = 2131362656;

        public static int textEmptyToday = 2131362657;

        public static int textEmptyUpcoming = 2131362658;

        public static int textEmptyWeek = 2131362659;

        public static int textExpiry = 2131362661;

        public static int textFeatures = 2131362662;

        public static int textFeedEmpty = 2131362663;

        public static int textFetchModels = 2131362664;

        public static int textFileName = 2131362665;

        public static int textFinAverage = 2131362666;

        public static int textFinExtra = 2131362667;

        public static int textFinInvoiceCount = 2131362668;

        public static int textFinLabor = 2131362669;

        public static int textFinNetNote = 2131362670;

        public static int textFinNoData = 2131362671;

        public static int textFinPartsRevenue = 2131362672;

        public static int textFinReceivedWords = 2131362673;

        public static int textFinTotalReceived = 2131362674;

        public static int textFlowHint = 2131362675;

        public static int textGrandTotal = 2131362676;

        public static int textGrandTotalWords = 2131362677;

        public static int textGroupNote = 2131362678;

        public static int textHeaderComplaint = 2131362679;

        public static int textHeaderCustomer = 2131362680;

        public static int textHeaderIntakeDate = 2131362681;

        public static int textHeaderMileage = 2131362682;

        public static int textHeaderStatus = 2131362683;

        public static int textHeaderVehicle = 2131362684;

        public static int textHistoricalNote = 2131362685;

        public static int textImageCounter = 2131362686;

        public static int textImageInfo = 2131362687;

        public static int textInactiveCustomers = 2131362688;

        public static int textInsightEvidence = 2131362689;

        public static int textInsightName = 2131362690;

        public static int textInsightsEmpty = 2131362691;

        public static int textIntakeComplaints = 2131362692;

        public static int textIntakeCustomer = 2131362693;

        public static int textIntakeDate = 2131362694;

        public static int textIntakeStatus = 2131362695;

        public static int textIntakeVehicle = 2131362696;

        public static int textInvComplaint = 2131362697;

        public static int textInvCustomer = 2131362698;

        public static int textInvIntakeDate = 2131362699;

        public static int textInvMileage = 2131362700;

        public static int textInvVehicle = 2131362701;

        public static int textInvoiceStatus = 2131362702;

        public static int textInvoiceSummary = 2131362703;

        public static int textKeyLink = 2131362704;

        public static int textLaborInWords = 2131362705;

        public static int textLastVisitInfo = 2131362706;

        public static int textLicenseDetail = 2131362707;

        public static int textLicenseMore = 2131362708;

        public static int textLicenseStatus = 2131362709;

        public static int textMeta = 2131362710;

        public static int textMileageDiff = 2131362711;

        public static int textModelName = 2131362712;

        public static int textName = 2131362713;

        public static int textNoCosts = 2131362714;

        public static int textNoData = 2131362715;

        public static int textNoHistory = 2131362716;

        public static int textNoOperations = 2131362717;

        public static int textNoParts = 2131362718;

        public static int textNoPhotos = 2131362719;

        public static int textNumber = 2131362720;

        public static int textPerformanceEmpty = 2131362721;

        public static int textPerformanceTitle = 2131362722;

        public static int textPhone = 2131362723;

        public static int textPhoneWarning = 2131362724;

        public static int textPlan = 2131362725;

        public static int textPlanDescription = 2131362726;

        public static int textPlanName = 2131362727;

        public static int textPlanPrice = 2131362728;

        public static int textPlanPriceNote = 2131362729;

        public static int textPlate = 2131362730;

        public static int textPlatePreview = 2131362731;

        public static int textPlateWarning = 2131362732;

        public static int textProviderNote = 2131362733;

        public static int textPurchaseError = 2131362734;

        public static int textPurchaseNote = 2131362735;

        public static int textQrStatus = 2131362736;

        public static int textRangeSummary = 2131362737;

        public static int textRateRange = 2131362738;

        public static int textReason = 2131362739;

        public static int textRemaining = 2131362740;

        public static int textReminderModeLabel = 2131362741;

        public static int textReminderNote = 2131362742;

        public static int textReminderScheduleNote = 2131362743;

        public static int textReminderTime = 2131362744;

        public static int textResultCount = 2131362745;

        public static int textRevenueMonth = 2131362746;

        public static int textRevenueToday = 2131362747;

        public static int textRevenueWeek = 2131362748;

        public static int textRowLabel = 2131362749;

        public static int textSecondaryPhone = 2131362750;

        public static int textSectionNote = 2131362751;

        public static int textSelectedCustomer = 2131362752;

        public static int textSelectedFaults = 2131362753;

        public static int textServiceDate = 2131362754;

        public static int textServiceInterval = 2131362755;

        public static int textServiceType = 2131362756;

        public static int textSmsParts = 2131362757;

        public static int textSmsPermissionStatus = 2131362758;

        public static int textSmsSimStatus = 2131362759;

        public static int textSmsStatus = 2131362760;

        public static int textStatCount = 2131362764;

        public static int textStatNear = 2131362765;

        public static int textStatOverdue = 2131362766;

        public static int textStatus = 2131362767;

        public static int textStatusChip = 2131362768;

        public static int textSumExtra = 2131362769;

        public static int textSumLabor = 2131362770;

        public static int textSumOperations = 2131362771;

        public static int textSumParts = 2131362772;

        public static int textTabFinance = 2131362773;

        public static int textTabStatistics = 2131362774;

        public static int textTemplatePreview = 2131362775;

        public static int textTestKey = 2131362776;

        public static int textTestResult = 2131362777;

        public static int textThinking = 2131362778;

        public static int textTime = 2131362779;

        public static int textTitle = 2131362780;

        public static int textToggleEntitlements = 2131362781;

        public static int textTotalCustomers = 2131362783;

        public static int textTotalExtraCosts = 2131362784;

        public static int textTotalOperations = 2131362785;

        public static int textTotalParts = 2131362786;

        public static int textTotalServices = 2131362787;

        public static int textTotalVehicles = 2131362788;

        public static int textUpdateSubtitle = 2131362789;

        public static int textVehicleEstimate = 2131362790;

        public static int textVehicleInfo = 2131362791;

        public static int textVehicleKm = 2131362792;

        public static int textVehicleLabel = 2131362793;

        public static int textVehiclePlate = 2131362794;

        public static int textVehicleTarget = 2131362795;

        public static int textVehicleTitle = 2131362796;

        public static int textVehicleUid = 2131362797;

        public static int textWorkshop = 2131362798;

        public static int textWorkshopName = 2131362799;

        public static int toolbar = 2131362814;

        public static int viewStatusBar = 2131362832;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_add_edit_appointment = 2131558428;

        public static int activity_add_edit_customer = 2131558429;

        public static int activity_add_edit_intake = 2131558430;

        public static int activity_add_edit_service = 2131558431;

        public static int activity_add_edit_vehicle = 2131558432;

        public static int activity_ai_chat = 2131558433;

        public static int activity_ai_settings = 2131558434;

        public static int activity_appointments_list = 2131558435;

        public static int activity_caller_id = 2131558436;

        public static int activity_customer_detail = 2131558437;

        public static int activity_customer_insights = 2131558438;

        public static int activity_dashboard = 2131558439;

        public static int activity_diag_bank = 2131558440;

        public static int activity_finance_report = 2131558441;

        public static int activity_intake_history_detail = 2131558442;

        public static int activity_intake_list = 2131558443;

        public static int activity_main = 2131558444;

        public static int activity_manage_services = 2131558445;

        public static int activity_performance = 2131558446;

        public static int activity_photo_viewer = 2131558447;

        public static int activity_purchase = 2131558448;

        public static int activity_ready_delivery = 2131558449;

        public static int activity_reminders = 2131558450;

        public static int activity_repair_center = 2131558451;

        public static int activity_reports = 2131558452;

        public static int activity_send_sms = 2131558453;

        public static int activity_settings = 2131558454;

        public static int activity_setup_wizard = 2131558455;

        public static int activity_splash = 2131558456;

        public static int activity_subscription = 2131558457;

        public static int activity_today_schedule = 2131558458;

        public static int dialog_glass_select = 2131558475;

        public static int item_ai_message = 2131558479;

        public static int item_appointment = 2131558480;

        public static int item_customer = 2131558481;

        public static int item_customer_checkbox = 2131558482;

        public static int item_dashboard_feed = 2131558483;

        public static int item_diag_vehicle = 2131558484;

        public static int item_glass_dialog_row = 2131558485;

        public static int item_insight_customer = 2131558486;

        public static int item_intake = 2131558487;

        public static int item_plan_card = 2131558488;

        public static int item_plate_letter = 2131558489;

        public static int item_service_record = 2131558490;

        public static int item_vehicle_chip = 2131558491;

        public static int view_bottom_nav = 2131558553;

        public static int view_clock_time_picker = 2131558554;
    }

    public static final class string {

        private string() {
        }

        public static int add_customer = 2131755035;

        public static int all_cities = 2131755036;

        public static int app_name = 2131755038;

        public static int cancel = 2131755053;

        public static int confirm = 2131755058;

        public static int confirm_send_message = 2131755060;

        public static int confirm_send_title = 2131755061;

        public static int delete = 2131755063;

        public static int hint_amount = 2131755080;

        public static int hint_car_model = 2131755081;

        public static int hint_due_date = 2131755082;

        public static int hint_last_service_date = 2131755083;

        public static int hint_message = 2131755084;

        public static int hint_name = 2131755085;

        public static int hint_note = 2131755086;

        public static int hint_phone = 2131755087;

        public static int hint_plate = 2131755088;

        public static int hint_search = 2131755089;

        public static int hint_secondary_phone = 2131755090;

        public static int hint_service_type = 2131755091;

        public static int hint_warranty = 2131755092;

        public static int near_due = 2131755195;

        public static int overdue = 2131755196;

        public static int reports = 2131755202;

        public static int save = 2131755203;

        public static int select_city = 2131755208;

        public static int send_sms = 2131755209;

        public static int total_customers = 2131755213;

        public static int total_revenue = 2131755214;
    }

    public static final class style {

        private style() {
        }

        public static int Asa_Button_Outlined = 2131820555;

        public static int Asa_Button_Primary = 2131820556;

        public static int Asa_Button_Text = 2131820557;

        public static int Asa_CardView = 2131820558;

        public static int Asa_DialogAnimation = 2131820559;

        public static int Asa_DrawerAnimation = 2131820560;

        public static int Asa_Settings_Card = 2131820561;

        public static int Asa_Settings_Chevron = 2131820562;

        public static int Asa_Settings_Divider = 2131820563;

        public static int Asa_Settings_Header = 2131820564;

        public static int Asa_Settings_Row = 2131820565;

        public static int Asa_Settings_RowSubtitle = 2131820566;

        public static int Asa_Settings_RowTitle = 2131820567;

        public static int Asa_Spinner = 2131820568;

        public static int Asa_Text_Body = 2131820569;

        public static int Asa_Text_BodySecondary = 2131820570;

        public static int Asa_Text_Caption = 2131820571;

        public static int Asa_Text_Display = 2131820572;

        public static int Asa_Text_Headline = 2131820573;

        public static int Asa_Text_Micro = 2131820574;

        public static int Asa_Text_Title = 2131820575;

        public static int Asa_TextField = 2131820576;

        public static int Asa_WindowAnimation = 2131820577;

        public static int ShapeAppearance_Asa_Dialog = 2131820908;

        public static int ThemeOverlay_Asa_Dialog = 2131821205;

        public static int Theme_CustomerSmsApp = 2131821113;

        public static int Theme_CustomerSmsApp_CallerId = 2131821114;

        public static int Theme_CustomerSmsApp_Splash = 2131821115;

        public static int Widget_Asa_BottomNav = 2131821384;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;
    }
}
