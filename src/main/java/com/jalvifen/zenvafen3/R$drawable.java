/*
 * Holds one constant int per emoji drawable, named by the emoji's hexadecimal code points joined
 * with underscores, so other code can pass the constant wherever an Android drawable resource id
 * is expected. There are no methods and no mutable state, so reading a field needs no setup and no
 * call order. Every id shares the high half 0x7f08, and the low half climbs by exactly one from
 * field to field in the order the names sort as text. The code point values never enter that
 * arithmetic, so a lookup must go by field name, not by computing from a code point.
 */
package com.jalvifen.zenvafen3;

// Drawable resource identifiers for emoji images.
public final class R$drawable {
  /**
   * The first id here is 0x7f080291 and the last, on the front-facing baby chick, is 0x7f080403.
   * The difference is 0x172, or 370, which matches the 371 fields from first to last inclusive, so
   * no value in the run is skipped or reused.
   */
  public static final int emoji_1f1f8_1f1fb=0x7f080291;// regional indicator SV
  /**
   * A two-segment name pairs two code points, and the whole name decides the order.
   * emoji_1f1f8_1f1fd gets 0x7f080292, one past emoji_1f1f8_1f1fb at 0x7f080291, because 1f1fd
   * sorts after 1f1fb in the second segment.
   */
  public static final int emoji_1f1f8_1f1fd=0x7f080292;// regional indicator SX
  public static final int emoji_1f1f8_1f1fe=0x7f080293;// regional indicator SY
  public static final int emoji_1f1f8_1f1ff=0x7f080294;// regional indicator SZ
  /**
   * The first segment steps from 1f1f8 to 1f1f9 while the second drops back from 1f1ff to 1f1e6.
   * The id still moves forward by one, from 0x7f080294 to 0x7f080295, because the first segment is
   * compared before the second.
   */
  public static final int emoji_1f1f9_1f1e6=0x7f080295;// regional indicator TA
  /**
   * No field pairs 1f1f9 with 1f1e7, so TA at 0x7f080295 is followed directly by TC at 0x7f080296.
   * A pair with no field leaves no hole in the ids, which is why an id can't be found by
   * offsetting from a neighbour's code point.
   */
  public static final int emoji_1f1f9_1f1e8=0x7f080296;// regional indicator TC
  public static final int emoji_1f1f9_1f1e9=0x7f080297;// regional indicator TD
  public static final int emoji_1f1f9_1f1eb=0x7f080298;// regional indicator TF
  public static final int emoji_1f1f9_1f1ec=0x7f080299;// regional indicator TG
  public static final int emoji_1f1f9_1f1ed=0x7f08029a;// regional indicator TH
  public static final int emoji_1f1f9_1f1ef=0x7f08029b;// regional indicator TJ
  public static final int emoji_1f1f9_1f1f0=0x7f08029c;// regional indicator TK
  public static final int emoji_1f1f9_1f1f1=0x7f08029d;// regional indicator TL
  public static final int emoji_1f1f9_1f1f2=0x7f08029e;// regional indicator TM
  public static final int emoji_1f1f9_1f1f3=0x7f08029f;// regional indicator TN
  public static final int emoji_1f1f9_1f1f4=0x7f0802a0;// regional indicator TO
  public static final int emoji_1f1f9_1f1f7=0x7f0802a1;// regional indicator TR
  public static final int emoji_1f1f9_1f1f9=0x7f0802a2;// regional indicator TT
  public static final int emoji_1f1f9_1f1fb=0x7f0802a3;// regional indicator TV
  public static final int emoji_1f1f9_1f1fc=0x7f0802a4;// regional indicator TW
  public static final int emoji_1f1f9_1f1ff=0x7f0802a5;// regional indicator TZ
  /**
   * The ids carry straight on from TZ at 0x7f0802a5 to UA at 0x7f0802a6 when the first segment
   * changes to 1f1fa. The same plus-one step holds at every change of leading segment in this
   * block.
   */
  public static final int emoji_1f1fa_1f1e6=0x7f0802a6;// regional indicator UA
  public static final int emoji_1f1fa_1f1ec=0x7f0802a7;// regional indicator UG
  public static final int emoji_1f1fa_1f1f2=0x7f0802a8;// regional indicator UM
  public static final int emoji_1f1fa_1f1f8=0x7f0802a9;// regional indicator US
  public static final int emoji_1f1fa_1f1fe=0x7f0802aa;// regional indicator UY
  public static final int emoji_1f1fa_1f1ff=0x7f0802ab;// regional indicator UZ
  public static final int emoji_1f1fb_1f1e6=0x7f0802ac;// regional indicator VA
  public static final int emoji_1f1fb_1f1e8=0x7f0802ad;// regional indicator VC
  public static final int emoji_1f1fb_1f1ea=0x7f0802ae;// regional indicator VE
  public static final int emoji_1f1fb_1f1ec=0x7f0802af;// regional indicator VG
  public static final int emoji_1f1fb_1f1ee=0x7f0802b0;// regional indicator VI
  public static final int emoji_1f1fb_1f1f3=0x7f0802b1;// regional indicator VN
  public static final int emoji_1f1fb_1f1fa=0x7f0802b2;// regional indicator VU
  public static final int emoji_1f1fc_1f1eb=0x7f0802b3;// regional indicator WF
  public static final int emoji_1f1fc_1f1f8=0x7f0802b4;// regional indicator WS
  /**
   * Only one name here begins with 1f1fd. It still takes just the next id, 0x7f0802b5, so how many
   * pairs share a first segment has no effect on the numbering of later groups.
   */
  public static final int emoji_1f1fd_1f1f0=0x7f0802b5;// regional indicator XK
  public static final int emoji_1f1fe_1f1ea=0x7f0802b6;// regional indicator YE
  public static final int emoji_1f1fe_1f1f9=0x7f0802b7;// regional indicator YT
  public static final int emoji_1f1ff_1f1e6=0x7f0802b8;// regional indicator ZA
  public static final int emoji_1f1ff_1f1f2=0x7f0802b9;// regional indicator ZM
  /**
   * The last two-segment pair of this block sits at 0x7f0802ba. emoji_1f201 follows at 0x7f0802bb
   * because its name sorts after every name beginning emoji_1f1, since 1f2 sorts after 1f1.
   */
  public static final int emoji_1f1ff_1f1fc=0x7f0802ba;// regional indicator ZW
  /**
   * From here through emoji_1f251 the fields have no label. They follow the same plus-one rule and
   * take 0x7f0802bb through 0x7f0802c9, fifteen ids for fifteen fields.
   */
  public static final int emoji_1f201=0x7f0802bb;
  public static final int emoji_1f202=0x7f0802bc;
  /**
   * The code point jumps from 1f202 to 1f21a, yet the id only moves from 0x7f0802bc to 0x7f0802bd.
   */
  public static final int emoji_1f21a=0x7f0802bd;
  public static final int emoji_1f22f=0x7f0802be;
  public static final int emoji_1f232=0x7f0802bf;
  public static final int emoji_1f233=0x7f0802c0;
  public static final int emoji_1f234=0x7f0802c1;
  public static final int emoji_1f235=0x7f0802c2;
  public static final int emoji_1f236=0x7f0802c3;
  public static final int emoji_1f237=0x7f0802c4;
  public static final int emoji_1f238=0x7f0802c5;
  public static final int emoji_1f239=0x7f0802c6;
  public static final int emoji_1f23a=0x7f0802c7;
  /**
   * The name moves from 1f23a to 1f250, a gap of 0x16 in code point terms, while the id steps by
   * one from 0x7f0802c7 to 0x7f0802c8.
   */
  public static final int emoji_1f250=0x7f0802c8;
  public static final int emoji_1f251=0x7f0802c9;
  /**
   * Every field is a static final int with a constant initializer, so Java inlines its value into
   * each class that reads it. If a value here changes, callers compiled earlier keep the old
   * number until they are recompiled.
   */
  public static final int emoji_1f300=0x7f0802ca;// cyclone
  public static final int emoji_1f301=0x7f0802cb;// foggy
  public static final int emoji_1f302=0x7f0802cc;// closed umbrella
  public static final int emoji_1f303=0x7f0802cd;// night with stars
  public static final int emoji_1f304=0x7f0802ce;// sunrise over mountains
  public static final int emoji_1f305=0x7f0802cf;// sunrise
  public static final int emoji_1f306=0x7f0802d0;// cityscape at dusk
  public static final int emoji_1f307=0x7f0802d1;// sunset over buildings
  public static final int emoji_1f308=0x7f0802d2;// rainbow
  public static final int emoji_1f309=0x7f0802d3;// bridge at night
  public static final int emoji_1f30a=0x7f0802d4;// water wave
  public static final int emoji_1f30b=0x7f0802d5;// volcano
  public static final int emoji_1f30c=0x7f0802d6;// milky way
  public static final int emoji_1f30d=0x7f0802d7;// globe showing Europe-Africa
  public static final int emoji_1f30e=0x7f0802d8;// globe showing Americas
  public static final int emoji_1f30f=0x7f0802d9;// globe showing Asia-Australia
  public static final int emoji_1f310=0x7f0802da;// globe with meridians
  public static final int emoji_1f311=0x7f0802db;// new moon
  public static final int emoji_1f312=0x7f0802dc;// waxing crescent moon
  public static final int emoji_1f313=0x7f0802dd;// first quarter moon
  public static final int emoji_1f314=0x7f0802de;// waxing gibbous moon
  public static final int emoji_1f315=0x7f0802df;// full moon
  public static final int emoji_1f316=0x7f0802e0;// waning gibbous moon
  public static final int emoji_1f317=0x7f0802e1;// last quarter moon
  public static final int emoji_1f318=0x7f0802e2;// waning crescent moon
  public static final int emoji_1f319=0x7f0802e3;// crescent moon
  public static final int emoji_1f31a=0x7f0802e4;// new moon face
  public static final int emoji_1f31b=0x7f0802e5;// first quarter moon face
  public static final int emoji_1f31c=0x7f0802e6;// last quarter moon face
  public static final int emoji_1f31d=0x7f0802e7;// full moon face
  public static final int emoji_1f31e=0x7f0802e8;// sun with face
  public static final int emoji_1f31f=0x7f0802e9;// glowing star
  public static final int emoji_1f320=0x7f0802ea;// shooting star
  public static final int emoji_1f321=0x7f0802eb;// thermometer
  /**
   * Thermometer at 0x7f0802eb and sun behind small cloud at 0x7f0802ec are adjacent ids even
   * though their code points differ by three, 1f321 to 1f324.
   */
  public static final int emoji_1f324=0x7f0802ec;// sun behind small cloud
  public static final int emoji_1f325=0x7f0802ed;// sun behind large cloud
  public static final int emoji_1f326=0x7f0802ee;// sun behind rain cloud
  public static final int emoji_1f327=0x7f0802ef;// cloud with rain
  public static final int emoji_1f328=0x7f0802f0;// cloud with snow
  public static final int emoji_1f329=0x7f0802f1;// cloud with lightning
  public static final int emoji_1f32a=0x7f0802f2;// cloud with tornado
  public static final int emoji_1f32b=0x7f0802f3;// fog
  public static final int emoji_1f32c=0x7f0802f4;// wind face
  public static final int emoji_1f32d=0x7f0802f5;// hotdog
  public static final int emoji_1f32e=0x7f0802f6;// taco
  public static final int emoji_1f32f=0x7f0802f7;// burrito
  public static final int emoji_1f330=0x7f0802f8;// chestnut
  public static final int emoji_1f331=0x7f0802f9;// seedling
  public static final int emoji_1f332=0x7f0802fa;// evergreen tree
  public static final int emoji_1f333=0x7f0802fb;// deciduous tree
  public static final int emoji_1f334=0x7f0802fc;// palm tree
  public static final int emoji_1f335=0x7f0802fd;// cactus
  public static final int emoji_1f336=0x7f0802fe;// hot pepper
  public static final int emoji_1f337=0x7f0802ff;// tulip
  /**
   * The low half rolls from 0x02ff to 0x0300 here with no change in the pattern. Sixteen low bits
   * leave room up to 0xffff, well past the 0x0403 reached at the end.
   */
  public static final int emoji_1f338=0x7f080300;// cherry blossom
  public static final int emoji_1f339=0x7f080301;// rose
  public static final int emoji_1f33a=0x7f080302;// hibiscus
  public static final int emoji_1f33b=0x7f080303;// sunflower
  public static final int emoji_1f33c=0x7f080304;// blossom
  public static final int emoji_1f33d=0x7f080305;// ear of maize
  public static final int emoji_1f33e=0x7f080306;// ear of rice
  public static final int emoji_1f33f=0x7f080307;// herb
  public static final int emoji_1f340=0x7f080308;// four leaf clover
  public static final int emoji_1f341=0x7f080309;// maple leaf
  public static final int emoji_1f342=0x7f08030a;// fallen leaf
  public static final int emoji_1f343=0x7f08030b;// leaf fluttering in wind
  public static final int emoji_1f344=0x7f08030c;// mushroom
  public static final int emoji_1f345=0x7f08030d;// tomato
  public static final int emoji_1f346=0x7f08030e;// aubergine
  public static final int emoji_1f347=0x7f08030f;// grapes
  public static final int emoji_1f348=0x7f080310;// melon
  public static final int emoji_1f349=0x7f080311;// watermelon
  public static final int emoji_1f34a=0x7f080312;// tangerine
  public static final int emoji_1f34b=0x7f080313;// lemon
  public static final int emoji_1f34c=0x7f080314;// banana
  public static final int emoji_1f34d=0x7f080315;// pineapple
  public static final int emoji_1f34e=0x7f080316;// red apple
  public static final int emoji_1f34f=0x7f080317;// green apple
  public static final int emoji_1f350=0x7f080318;// pear
  public static final int emoji_1f351=0x7f080319;// peach
  public static final int emoji_1f352=0x7f08031a;// cherries
  public static final int emoji_1f353=0x7f08031b;// strawberry
  public static final int emoji_1f354=0x7f08031c;// hamburger
  public static final int emoji_1f355=0x7f08031d;// slice of pizza
  public static final int emoji_1f356=0x7f08031e;// meat on bone
  public static final int emoji_1f357=0x7f08031f;// poultry leg
  public static final int emoji_1f358=0x7f080320;// rice cracker
  public static final int emoji_1f359=0x7f080321;// rice ball
  public static final int emoji_1f35a=0x7f080322;// cooked rice
  public static final int emoji_1f35b=0x7f080323;// curry and rice
  public static final int emoji_1f35c=0x7f080324;// steaming bowl
  public static final int emoji_1f35d=0x7f080325;// spaghetti
  public static final int emoji_1f35e=0x7f080326;// bread
  public static final int emoji_1f35f=0x7f080327;// french fries
  public static final int emoji_1f360=0x7f080328;// roasted sweet potato
  public static final int emoji_1f361=0x7f080329;// dango
  public static final int emoji_1f362=0x7f08032a;// oden
  public static final int emoji_1f363=0x7f08032b;// sushi
  public static final int emoji_1f364=0x7f08032c;// fried shrimp
  public static final int emoji_1f365=0x7f08032d;// fish cake with swirl
  public static final int emoji_1f366=0x7f08032e;// soft ice cream
  public static final int emoji_1f367=0x7f08032f;// shaved ice
  public static final int emoji_1f368=0x7f080330;// ice cream
  public static final int emoji_1f369=0x7f080331;// doughnut
  public static final int emoji_1f36a=0x7f080332;// cookie
  public static final int emoji_1f36b=0x7f080333;// chocolate bar
  public static final int emoji_1f36c=0x7f080334;// candy
  public static final int emoji_1f36d=0x7f080335;// lollipop
  public static final int emoji_1f36e=0x7f080336;// custard
  public static final int emoji_1f36f=0x7f080337;// honey pot
  public static final int emoji_1f370=0x7f080338;// shortcake
  public static final int emoji_1f371=0x7f080339;// bento box
  public static final int emoji_1f372=0x7f08033a;// pot of food
  public static final int emoji_1f373=0x7f08033b;// cooking
  public static final int emoji_1f374=0x7f08033c;// fork and knife
  public static final int emoji_1f375=0x7f08033d;// teacup without handle
  public static final int emoji_1f376=0x7f08033e;// sake bottle and cup
  public static final int emoji_1f377=0x7f08033f;// wine glass
  public static final int emoji_1f378=0x7f080340;// cocktail glass
  public static final int emoji_1f379=0x7f080341;// tropical drink
  public static final int emoji_1f37a=0x7f080342;// beer mug
  public static final int emoji_1f37b=0x7f080343;// clinking beer mugs
  public static final int emoji_1f37c=0x7f080344;// baby bottle
  public static final int emoji_1f37d=0x7f080345;// fork and knife with plate
  public static final int emoji_1f37e=0x7f080346;// bottle with popping cork
  public static final int emoji_1f37f=0x7f080347;// popcorn
  public static final int emoji_1f380=0x7f080348;// ribbon
  public static final int emoji_1f381=0x7f080349;// wrapped present
  public static final int emoji_1f382=0x7f08034a;// birthday cake
  public static final int emoji_1f383=0x7f08034b;// jack-o-lantern
  public static final int emoji_1f384=0x7f08034c;// Christmas tree
  /**
   * Father Christmas at 0x7f08034d comes before its own tone variants. emoji_1f385 is a prefix of
   * emoji_1f385_1f3fb, and a prefix sorts first, so the five toned names get 0x7f08034e to
   * 0x7f080352. emoji_1f386 follows only after them.
   */
  public static final int emoji_1f385=0x7f08034d;// Father Christmas
  /**
   * A variant name appends a tone code point to its base. For every base shown with variants, the
   * suffixes 1f3fb to 1f3ff come in that order and take the five ids straight after the base. That
   * gives base id plus one for light through base id plus five for dark.
   */
  public static final int emoji_1f385_1f3fb=0x7f08034e;// light skin
  public static final int emoji_1f385_1f3fc=0x7f08034f;// medium-light skin
  public static final int emoji_1f385_1f3fd=0x7f080350;// medium skin
  public static final int emoji_1f385_1f3fe=0x7f080351;// medium-dark skin
  public static final int emoji_1f385_1f3ff=0x7f080352;// dark skin
  /**
   * Fireworks resumes one past the last Father Christmas variant: 0x7f080352 plus one gives
   * 0x7f080353. The five toned entries of a base therefore push every later id up by five.
   */
  public static final int emoji_1f386=0x7f080353;// fireworks
  public static final int emoji_1f387=0x7f080354;// sparkler
  public static final int emoji_1f388=0x7f080355;// balloon
  public static final int emoji_1f389=0x7f080356;// party popper
  public static final int emoji_1f38a=0x7f080357;// confetti ball
  public static final int emoji_1f38b=0x7f080358;// tanabata tree
  public static final int emoji_1f38c=0x7f080359;// crossed flags
  public static final int emoji_1f38d=0x7f08035a;// pine decoration
  public static final int emoji_1f38e=0x7f08035b;// Japanese dolls
  public static final int emoji_1f38f=0x7f08035c;// carp streamer
  public static final int emoji_1f390=0x7f08035d;// wind chime
  public static final int emoji_1f391=0x7f08035e;// moon viewing ceremony
  public static final int emoji_1f392=0x7f08035f;// school satchel
  public static final int emoji_1f393=0x7f080360;// graduation cap
  /**
   * The code point jumps from 1f393 to 1f396, while the id steps from 0x7f080360 to 0x7f080361.
   */
  public static final int emoji_1f396=0x7f080361;// military medal
  public static final int emoji_1f397=0x7f080362;// reminder ribbon
  public static final int emoji_1f399=0x7f080363;// studio microphone
  public static final int emoji_1f39a=0x7f080364;// level slider
  public static final int emoji_1f39b=0x7f080365;// control knobs
  /**
   * Another jump in code points, from 1f39b to 1f39e, is again a single step in ids, from
   * 0x7f080365 to 0x7f080366.
   */
  public static final int emoji_1f39e=0x7f080366;// film frames
  public static final int emoji_1f39f=0x7f080367;// admission tickets
  public static final int emoji_1f3a0=0x7f080368;// carousel horse
  public static final int emoji_1f3a1=0x7f080369;// ferris wheel
  public static final int emoji_1f3a2=0x7f08036a;// roller coaster
  public static final int emoji_1f3a3=0x7f08036b;// fishing pole
  public static final int emoji_1f3a4=0x7f08036c;// microphone
  public static final int emoji_1f3a5=0x7f08036d;// movie camera
  public static final int emoji_1f3a6=0x7f08036e;// cinema
  public static final int emoji_1f3a7=0x7f08036f;// headphone
  public static final int emoji_1f3a8=0x7f080370;// artist palette
  public static final int emoji_1f3a9=0x7f080371;// top hat
  public static final int emoji_1f3aa=0x7f080372;// circus tent
  public static final int emoji_1f3ab=0x7f080373;// ticket
  public static final int emoji_1f3ac=0x7f080374;// clapper board
  public static final int emoji_1f3ad=0x7f080375;// performing arts
  public static final int emoji_1f3ae=0x7f080376;// video game
  public static final int emoji_1f3af=0x7f080377;// direct hit
  public static final int emoji_1f3b0=0x7f080378;// slot machine
  public static final int emoji_1f3b1=0x7f080379;// pool 8 ball
  public static final int emoji_1f3b2=0x7f08037a;// game die
  public static final int emoji_1f3b3=0x7f08037b;// bowling
  public static final int emoji_1f3b4=0x7f08037c;// flower playing cards
  public static final int emoji_1f3b5=0x7f08037d;// musical note
  public static final int emoji_1f3b6=0x7f08037e;// multiple musical notes
  public static final int emoji_1f3b7=0x7f08037f;// saxophone
  public static final int emoji_1f3b8=0x7f080380;// guitar
  public static final int emoji_1f3b9=0x7f080381;// musical keyboard
  public static final int emoji_1f3ba=0x7f080382;// trumpet
  public static final int emoji_1f3bb=0x7f080383;// violin
  public static final int emoji_1f3bc=0x7f080384;// musical score
  public static final int emoji_1f3bd=0x7f080385;// running shirt
  public static final int emoji_1f3be=0x7f080386;// tennis
  public static final int emoji_1f3bf=0x7f080387;// ski
  public static final int emoji_1f3c0=0x7f080388;// basketball and hoop
  public static final int emoji_1f3c1=0x7f080389;// chequered flag
  public static final int emoji_1f3c2=0x7f08038a;// snowboarder
  /**
   * The base-plus-five rule checks out here: runner is 0x7f08038b, and its dark variant is
   * 0x7f08038b plus five, 0x7f080390.
   */
  public static final int emoji_1f3c3=0x7f08038b;// runner
  public static final int emoji_1f3c3_1f3fb=0x7f08038c;// light skin
  public static final int emoji_1f3c3_1f3fc=0x7f08038d;// medium-light skin
  public static final int emoji_1f3c3_1f3fd=0x7f08038e;// medium skin
  public static final int emoji_1f3c3_1f3fe=0x7f08038f;// medium-dark skin
  public static final int emoji_1f3c3_1f3ff=0x7f080390;// dark skin
  public static final int emoji_1f3c4=0x7f080391;// surfer
  public static final int emoji_1f3c4_1f3fb=0x7f080392;// light skin
  public static final int emoji_1f3c4_1f3fc=0x7f080393;// medium-light skin
  public static final int emoji_1f3c4_1f3fd=0x7f080394;// medium skin
  public static final int emoji_1f3c4_1f3fe=0x7f080395;// medium-dark skin
  public static final int emoji_1f3c4_1f3ff=0x7f080396;// dark skin
  /**
   * Sports medal takes 0x7f080397, one past the surfer's dark variant at 0x7f080396. It does not
   * follow the surfer base at 0x7f080391, because the five variants sit in between.
   */
  public static final int emoji_1f3c5=0x7f080397;// sports medal
  public static final int emoji_1f3c6=0x7f080398;// trophy
  public static final int emoji_1f3c7=0x7f080399;// horse racing
  public static final int emoji_1f3c7_1f3fb=0x7f08039a;// light skin
  public static final int emoji_1f3c7_1f3fc=0x7f08039b;// medium-light skin
  public static final int emoji_1f3c7_1f3fd=0x7f08039c;// medium skin
  public static final int emoji_1f3c7_1f3fe=0x7f08039d;// medium-dark skin
  public static final int emoji_1f3c7_1f3ff=0x7f08039e;// dark skin
  public static final int emoji_1f3c8=0x7f08039f;// american football
  public static final int emoji_1f3c9=0x7f0803a0;// rugby football
  public static final int emoji_1f3ca=0x7f0803a1;// swimmer
  public static final int emoji_1f3ca_1f3fb=0x7f0803a2;// light skin
  public static final int emoji_1f3ca_1f3fc=0x7f0803a3;// medium-light skin
  public static final int emoji_1f3ca_1f3fd=0x7f0803a4;// medium skin
  public static final int emoji_1f3ca_1f3fe=0x7f0803a5;// medium-dark skin
  public static final int emoji_1f3ca_1f3ff=0x7f0803a6;// dark skin
  /**
   * Weight lifter at 0x7f0803a7 is the last base here with variants, which fill 0x7f0803a8 through
   * 0x7f0803ac.
   */
  public static final int emoji_1f3cb=0x7f0803a7;// weight lifter
  public static final int emoji_1f3cb_1f3fb=0x7f0803a8;// light skin
  public static final int emoji_1f3cb_1f3fc=0x7f0803a9;// medium-light skin
  public static final int emoji_1f3cb_1f3fd=0x7f0803aa;// medium skin
  public static final int emoji_1f3cb_1f3fe=0x7f0803ab;// medium-dark skin
  public static final int emoji_1f3cb_1f3ff=0x7f0803ac;// dark skin
  /**
   * Person golfing has one id and no tone variants among these fields. So code that picks a toned
   * drawable can't assume every person-like base has five ids after it, and should go by field
   * name.
   */
  public static final int emoji_1f3cc=0x7f0803ad;// person golfing
  public static final int emoji_1f3cd=0x7f0803ae;// racing motorcycle
  public static final int emoji_1f3ce=0x7f0803af;// racing car
  public static final int emoji_1f3cf=0x7f0803b0;// cricket game
  public static final int emoji_1f3d0=0x7f0803b1;// volleyball
  public static final int emoji_1f3d1=0x7f0803b2;// field hockey
  public static final int emoji_1f3d2=0x7f0803b3;// ice hockey
  public static final int emoji_1f3d3=0x7f0803b4;// ping pong
  public static final int emoji_1f3d4=0x7f0803b5;// snow-capped mountain
  public static final int emoji_1f3d5=0x7f0803b6;// camping
  public static final int emoji_1f3d6=0x7f0803b7;// beach with umbrella
  public static final int emoji_1f3d7=0x7f0803b8;// building construction
  public static final int emoji_1f3d8=0x7f0803b9;// house buildings
  public static final int emoji_1f3d9=0x7f0803ba;// cityscape
  public static final int emoji_1f3da=0x7f0803bb;// derelict house building
  public static final int emoji_1f3db=0x7f0803bc;// classical building
  public static final int emoji_1f3dc=0x7f0803bd;// desert
  public static final int emoji_1f3dd=0x7f0803be;// desert island
  public static final int emoji_1f3de=0x7f0803bf;// national park
  public static final int emoji_1f3df=0x7f0803c0;// stadium
  public static final int emoji_1f3e0=0x7f0803c1;// house building
  public static final int emoji_1f3e1=0x7f0803c2;// house with garden
  public static final int emoji_1f3e2=0x7f0803c3;// office building
  public static final int emoji_1f3e3=0x7f0803c4;// Japanese post office
  public static final int emoji_1f3e4=0x7f0803c5;// post office
  public static final int emoji_1f3e5=0x7f0803c6;// hospital
  public static final int emoji_1f3e6=0x7f0803c7;// bank
  public static final int emoji_1f3e7=0x7f0803c8;// ATM sign
  public static final int emoji_1f3e8=0x7f0803c9;// hotel
  public static final int emoji_1f3e9=0x7f0803ca;// love hotel
  public static final int emoji_1f3ea=0x7f0803cb;// convenience store
  public static final int emoji_1f3eb=0x7f0803cc;// school
  public static final int emoji_1f3ec=0x7f0803cd;// department store
  public static final int emoji_1f3ed=0x7f0803ce;// factory
  public static final int emoji_1f3ee=0x7f0803cf;// izakaya lantern
  public static final int emoji_1f3ef=0x7f0803d0;// Japanese castle
  public static final int emoji_1f3f0=0x7f0803d1;// European castle
  /**
   * The code point jumps from 1f3f0 to 1f3f3, while the id steps from 0x7f0803d1 to 0x7f0803d2.
   */
  public static final int emoji_1f3f3=0x7f0803d2;// white flag
  public static final int emoji_1f3f4=0x7f0803d3;// black flag
  public static final int emoji_1f3f5=0x7f0803d4;// rosette
  /**
   * The name skips from 1f3f5 to 1f3f7, yet the id steps by one from 0x7f0803d4 to 0x7f0803d5.
   */
  public static final int emoji_1f3f7=0x7f0803d5;// label
  public static final int emoji_1f3f8=0x7f0803d6;// badminton racquet and shuttlecock
  public static final int emoji_1f3f9=0x7f0803d7;// bow and arrow
  public static final int emoji_1f3fa=0x7f0803d8;// amphora
  /**
   * The five tone code points also stand alone as their own drawables, 0x7f0803d9 to 0x7f0803dd.
   * These ids are distinct from any base-plus-tone field, such as emoji_1f3c3_1f3fb at 0x7f08038c,
   * so a toned image and a bare swatch are never the same resource.
   */
  public static final int emoji_1f3fb=0x7f0803d9;// light skin tone
  public static final int emoji_1f3fc=0x7f0803da;// medium-light skin tone
  public static final int emoji_1f3fd=0x7f0803db;// medium skin tone
  public static final int emoji_1f3fe=0x7f0803dc;// medium-dark skin tone
  public static final int emoji_1f3ff=0x7f0803dd;// dark skin tone
  /**
   * Rat takes 0x7f0803de, right after the dark skin tone at 0x7f0803dd, because 1f400 sorts after
   * 1f3ff as text.
   */
  public static final int emoji_1f400=0x7f0803de;// rat
  public static final int emoji_1f401=0x7f0803df;// mouse
  public static final int emoji_1f402=0x7f0803e0;// ox
  public static final int emoji_1f403=0x7f0803e1;// water buffalo
  public static final int emoji_1f404=0x7f0803e2;// cow
  public static final int emoji_1f405=0x7f0803e3;// tiger
  public static final int emoji_1f406=0x7f0803e4;// leopard
  public static final int emoji_1f407=0x7f0803e5;// rabbit
  public static final int emoji_1f408=0x7f0803e6;// cat
  public static final int emoji_1f409=0x7f0803e7;// dragon
  public static final int emoji_1f40a=0x7f0803e8;// crocodile
  public static final int emoji_1f40b=0x7f0803e9;// whale
  public static final int emoji_1f40c=0x7f0803ea;// snail
  public static final int emoji_1f40d=0x7f0803eb;// snake
  public static final int emoji_1f40e=0x7f0803ec;// horse
  public static final int emoji_1f40f=0x7f0803ed;// ram
  public static final int emoji_1f410=0x7f0803ee;// goat
  public static final int emoji_1f411=0x7f0803ef;// sheep
  public static final int emoji_1f412=0x7f0803f0;// monkey
  public static final int emoji_1f413=0x7f0803f1;// rooster
  public static final int emoji_1f414=0x7f0803f2;// chicken
  public static final int emoji_1f415=0x7f0803f3;// dog
  public static final int emoji_1f416=0x7f0803f4;// pig
  public static final int emoji_1f417=0x7f0803f5;// boar
  public static final int emoji_1f418=0x7f0803f6;// elephant
  public static final int emoji_1f419=0x7f0803f7;// octopus
  public static final int emoji_1f41a=0x7f0803f8;// spiral shell
  public static final int emoji_1f41b=0x7f0803f9;// bug
  public static final int emoji_1f41c=0x7f0803fa;// ant
  public static final int emoji_1f41d=0x7f0803fb;// honeybee
  public static final int emoji_1f41e=0x7f0803fc;// lady beetle
  public static final int emoji_1f41f=0x7f0803fd;// fish
  public static final int emoji_1f420=0x7f0803fe;// tropical fish
  public static final int emoji_1f421=0x7f0803ff;// blowfish
  /**
   * The low half passes from 0x03ff to 0x0400 here, and the order of names and the plus-one step
   * carry on unchanged.
   */
  public static final int emoji_1f422=0x7f080400;// turtle
  public static final int emoji_1f423=0x7f080401;// hatching chick
  public static final int emoji_1f424=0x7f080402;// baby chick
  /**
   * This field ends the run at 0x7f080403. Its name sorts after emoji_1f424, so by the rule above
   * any later name would take 0x7f080404 onward.
   */
  public static final int emoji_1f425=0x7f080403;// front-facing baby chick
}
