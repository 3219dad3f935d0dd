// Menu, hint, credit and mission texts, one array per language.
// All arrays share the same index layout.

public final class LocalizedText 
{

	/**
	 * Reference copy of the shared layout: 74 strings at indices 0 to 73, grouped by the block
	 * comments inside it. The groups are menu labels, dialog and result texts, level names, two
	 * in-game words, hints 48 to 61, and then credits, key help, six briefings, OK, Back, the exit
	 * prompt and the more-games text. A '|' inside a string marks a line break, as the comments
	 * for 23 and 26 show, so "Do you want|to exit?" at 25 splits into two lines. The comma after
	 * the last string adds no entry. Inserting or removing a string here shifts every later index,
	 * so every other language array must change at the same position.
	 */
	public static final String[] englishText = 
	{
	/* Localized String array indices
	 * 0 LOADING
	 * 1 NEW GAME
	 * 2 CONTINUE
	 * 3 SOUND ON
	 * 4 SOUND OFF
	 * 5 VIBRATION ON
	 * 6 VIBRATION OFF
	 * 7 HINTS ON
	 * 8 HINTS OFF
	 * 9 ABOUT
	 * 10 MORE GAMES
	 * 11 EXIT
	 * 12 HELP
	 * 13 RESTART
	 * 14 OPTIONS
	 * 15 RESET GAME
	 */
		"Loading",
		"New Game",
		"Continue",
		"Sound: On",
		"Sound: Off",
		"Vibration: On",
		"Vibration: Off",
		"Hints: On",
		"Hints: Off",
		"About",
		"More Games",
		"Exit",
		"Help",
		"Restart",
		"Options",
		"Reset Game",
	/* 16 - ABOUT
	 * 17 - HELP
	 * 18 - OPTIONS
	 * 19 - CONTINUE
	 * 20 - MORE GAMES
	 * 21 - YES
	 * 22 - NO
	 * 23 - ARE YOU SURE YOU|QUIT GAME
	 * 24 - ARE YOU SURE RESTART
	 * 25 - DO YOU WANT TO EXIT
	 * 26 - ARE YOU SURE YOU
		WANT TO RESET YOUR
		PROGRESS/BEST TIMES?
	 * 27 - MAIN MENU
	 * 28 - RESUME
	 * 29 - COMPLETED
	 * 30 - "TIME:"
	 * 31 - "BEST TIME:"
	 * 32 - "RESPAWNS:"
	 * 33 - CONGRATULATIONS!
	 * 34 - more games text (empty in English)
	 * 35 - brand notice, first line
	 * 36 - brand notice, second line
	 * 37 - "PRESS ANY KEY"
	 * 38 - "TO CONTINUE..."
	 * 39 - WAITING FOR ELEVATOR
	 */
		"- About -",
		"- Help -",
		"- Options -",
		"- Continue -",
		"- More Games -",
		"Yes",
		"No",
		"Are you sure you|want to quit your|game in progress?",
		"Are you sure you|want to restart?||",
		"Do you want|to exit?",
		"Are you sure you want|to reset your|progress/best times?",
		"Main Menu",
		"Resume",
		"Completed",
		"Time:",
		"Best time:",
		"Respawns:",
		"CONGRATULATIONS!",
		"",
		"IG\u00ae is an Ironwood",
		"Games\u00ae brand.",
		"Press any key",
		"to continue...",
		"Waiting for elevator...",
	
	/* level names
	 * index 40 - INFILTRATION
	 * index 41 - THE BUNKER
	 * index 42 - THE DEPOT
	 * index 43 - INSIDE DEPOT
	 * index 44 - THE FACTORY
	 * index 45 - INSIDE FACTORY
	 * 
	 * index 46 - Checkpoint (game)
	 * index 47 - reloading (ingame)
	 * 
	 * 48-61 -TUTORIALS
	 */
		"Infiltration",
		"The Bunker",
		"The Depot",
		"Inside Depot",
		"The Factory",
		"Inside Factory",
		
		"Checkpoint",
		"reloading",
		
		"Press 5 to turn|off the generator.",			// 48 - Turn off generator
		"Press 8 to crouch|and hide. Press 2|to stand.",	// 49 - Crouch / stand
		"Press and hold # to|use the binoculars.|Spy on your enemies|to time your move.",	// 50 - Binoculars
		"Climb up or down|by pressing 2 or 8.",	// 51 - Climb
		"Hide behind fuel|barrels by pressing 8.",		// 52 - Hide behind barrels
		"Press 4 or 6 to|push a box.",		// 53 - Push boxes
		"Use a box to reach|the ladder!",			// 54 - Use boxes to reach ladder
		"Sneak up on enemies|and press 5 to cut|their throat.|You must be close!",	// 55 - Stealth kill
		"Press the 4 or 6 keys|to move.",			// 56 - Move
		"Drop boxes onto|the enemy.",					// 57 - Drop boxes on enemy
		"Disable this generator to|deactivate the|electric fence|and gain access to the|V2 missile compound.",			// 58 - Disable fence generator
		"Sturmgewehr 44|machine guns have no|reload time. Press *|to change weapons.",	// 59 - SG44 no reload
		"Press 2 or 8 to|call the elevator|then 2 or 8 to|use it.",	// 60 - Elevator
		"Press 5 next to the|MG42 to use it. Press|2 to release it.",		// 61 - Stationary MG 42
		
	/* 62 - credits
	 * 63 - key help
	 * 64-69 - mission briefings
	 * 70 - OK
	 * 71 - BACK
	 * 72 - exit prompt
	 * 73 - more games
	 */
		"Medal of Honor|^|For customer service,|please email|help@ironwood.example.||\u00a92006 Ironwood Games Inc.|All Rights Reserved.|Ironwood Games, IG, the IG|logo, and Medal of Honor|are trademarks|or registered trademarks|of Ironwood Games Inc.|in the U.S. and/or|other countries.|Medal of Honor|is a trademark or|registered trademark|of Ironwood Games Inc.|in the U.S. and/or|other countries|for computer and|video game products.|All other trademarks|are the property of|their respective|owners. IG\u00ae is an|Ironwood Games\u00ae brand.||Developed by||Ironwood Studio||STUDIO DIRECTOR:|Paul Hartley||PROGRAMMING:|Paul Hartley||GRAPHICS:|Mark Delaney||GAME DESIGN:|Tom Whitfield|",
	"Press 4 or Left|to move left.||Press 6 or Right|to move right.||Press 5 to attack|or deactivate generators.|Press * to cycle inventory.||Press 8 or Down|to crawl or hide.||Press 2 or Up to jump.|When crawling, press|2 or Up to stand.||Press and hold the #|key to use binoculars.||Press 5 next to a|MG42 to use it and|2 or Up to leave it.||Left softkey opens|the ingame menu.",
	"September 1944-Germany|launches the world's first|guided ballistic missile, the |V2 rocket, at strategic|targets in London.|December 16, 1944 -|The German Ardennes|offensive has drawn|American forces to the|Vielsalm - St. Vith region.|Your orders are to recover|information on the V2|rocket and its mysterious|creators. Infiltrate the|perimeter of the|Peenemunde rocket launch|base and sabotage the|current V2 launch.|OBJECTIVE:  Sabotage the|current V2 launch.",
	"Military intelligence|indicates that|Peenem\u00fcnde is the|primary development|location for V2|rocket parts.|The German rocket|scientists may|still be located within|the base. Sneak into the|Peenem\u00fcnde bunker and|search for these|scientists. Disable any|V2 rockets encountered|within the base.||OBJECTIVE:|Infiltrate the Bunker|and disable the V2 rocket.",
	"Fearing an Allied|takeover, the German|scientists have|evacuated the|Peenem\u00fcnde bunker.|Rumors have spread|that the German militia|plan to destroy a key|warehouse containing|V2 rocket parts in|order to circumvent|any Allied interests|in the technology. |Locate a way into the|warehouse and derail|their plans.||OBJECTIVE:|Locate the entrance|to the Rail Depot.",
	"The final shipment of|V2 rocket parts is about|to depart, bound for an|outpost storage base of|Mittelwerke. This is|your opportunity to|pinpoint the source of|the dreaded V2.|Sabotage any V2 rockets|found within the depot.|The rockets will lead|you to the rail lines.||OBJECTIVE:|Destroy V2 rockets|within the Rail Depot.",
	"The railways have led|you to an outpost base|for Mittelwerke, an|underground production|facility for V2 rockets.|Gain access to the|interior of the facility|and destroy it.||OBJECTIVE:|Enter the Outpost.",
	"The interior of the|outpost is more vast|than expected. The inner|workings of the factory|must be destroyed to|prevent mass deployment|of the V2 rockets.|Failure is not an option.|Descend to the lowest|depths of the base and|sabotage a V2 rocket to|destroy the outpost. ||OBJECTIVE:|Destroy the V2 rockets|within the Outpost!",
	"OK",
	"Back",
	"To continue your |game will exit. ||Do you wish to|continue?",
	"To find out|more about|IG games|for your|phone, go to|WWW.IRONWOOD.EXAMPLE",

	};

	public static final String[] germanText =
	{
		"Laden",
		"Neues Spiel",
		"Fortsetzen",
		"Ton: An",
		"Ton: Aus",
		"Vibration: An",
		"Vibration: Aus",
		"Tipps: An",
		"Tipps: Aus",
		"Info",
		"Mehr Spiele",
		"Verlassen",
		"Hilfe",
		"Neustart",
		"Optionen",
		"Spiel zurücksetzen",
		"- Info -",
		"- Hilfe -",
		"- Optionen -",
		"- Fortsetzen -",
		"- Mehr Spiele -",
		"Ja",
		"Nein",
		"Sind Sie sicher, dass|Sie das Spiel jetzt|beenden wollen?",
		"Wollen Sie die|Mission neustarten?",
		"Wollen Sie das|Spiel verlassen?",
		"Wollen Sie den Spielstand / die|Bestzeiten wirklich löschen?",
		"Hauptmenü",
		"Fortsetzen",
		"Abgeschlossen",
		"Zeit:",
		"Bestzeit:",
		"Verluste:",
		"GLÜCKWUNSCH!",
		"Mehr informationen|über IG-Spiele für|dein Handy gibt es bei|WWW.IRONWOOD.EXAMPLE",
		"IG\u00ae is an Ironwood",
		"Games\u00ae brand.",
		"Zum Fortfahren",
		"beliebige Taste drücken...",
		"Fahrstuhl kommt...",
		
		"Infiltration",
		"Der Bunker",
		"Das Depot",
		"In Depot",
		"Die Fabrik",
		"In Fabrik",
		
		"Checkpoint",
		"laden",
		
		"Drücken Sie 5, um den|Generator abzuschalten.",			// 48 - Turn off generator
		"Drücken Sie 8, um|sich zu ducken und zu|verstecken. Drücken Sie|2, um auf zu stehen.",	// 49 - Crouch / stand
		"#-Taste gedrückt halten|um das Fernglas zu|benutzen. Spionieren|Sie erst, bevor Sie|sich bewegen.",	// 50 - Binoculars
		"2-Taste drücken, um|nach oben zu klettern.|8-Taste, um|runterzuklettern.",	// 51 - Climb
		"8-Taste drücken, um|sich hinter|Benzinfässern zu|verstecken.",		// 52 - Hide behind barrels
		"Links oder Rechts|drücken, um eine|Kiste zu verschieben.",		// 53 - Push boxes
		"Steigen Sie auf eine|Kiste, um zur Leiter|zu kommen!",			// 54 - Use boxes to reach ladder
		"Schleichen Sie sich|an den Feind heran und|drücken Sie 5,|um ihn mit dem Messer|zu erledigen. Sie|müssen sehr nah dran|sein.",	// 55 - Stealth kill
		"Drücken Sie Links|oder Rechts, um sich|zu bewegen.",			// 56 - Move
		"Werfen Sie Kisten|auf Ihre Feinde.",					// 57 - Drop boxes on enemy
		"Schalten Sie den|Generator aus, um den|elektrischen Zaun zu|deaktivieren und auf|das V2-Raketen-Gelände|zu kommen.",		// 58 - Disable fence generator
		"Sturmgewehr 44|Maschinengewehre|benötigen keine|Ladezeit. Drücken Sie|*, um die Waffe zu|wechseln.",			// 59 - SG44 no reload
		"Drücken Sie die 2-|oder 8-Taste, um den|Fahrstuhl zu rufen|und dann die 2- oder|8-Taste, um ihn zu|benutzen.",	// 60 - Elevator
		"Drücken Sie 5, wenn|Sie das MG42 benutzen|wollen. Um es|loszulassen, drücken|Sie die 2.",			// 61 - Stationary MG 42
		
		"Medal of Honor|^|Zur Kundenbetreuung|e-mailen Sie bitte:|help@ironwood.example.||(c)2006 Ironwood|Games Inc.|Alle Rechte|vorbehalten.||Ironwood Games, IG,|das IG-Logo und|Medal of Honor|sind Markenzeichen|oder eingetragenen|Markenzeichen von|Ironwood Games Inc.|in den Vereinigten|Staaten und/oder|anderen Ländern für|Computer- und|Videospielprodukte.|Alle anderen|Markenzeichen sind|Eigentum der|jeweiligen Eigentümer.|IG(TM) ist ein|Markenname von|Ironwood Games(TM).||Entwickelt von|Ironwood Studio||STUDIOLEITUNG:|Paul Hartley||PROGRAMMIERUNG:|Paul Hartley||GESTALTUNG:|Mark Delaney||SPIELDESIGN:|Tom Whitfield",
	"Drücken Sie Links/4,|um nach links und|Rechts/6, um nach|rechts zu gehen.|Drücken Sie Oben/2,|um zu springen oder|zu klettern.|Drücken Sie 5, um|anzugreifen oder|Generatoren zu|deaktivieren.|Drücken Sie *, um|die Waffe zu wechseln.|Drücken Sie Unten/8,|um zu kriechen oder|sich zu verstecken.|Während Sie kriechen,|drücken Sie Oben/2,|um sich wieder|hinzustellen.|Halten Sie # |gedrückt, um das|Fernglas zu benutzen.|Drücken Sie 5, wenn|Sie neben einem MG42|stehen, um es zu|benutzen und drücken|Sie Oben/2, um es|wieder loszulassen.|Drücken Sie Links/4|oder Rechts/6, wenn|Sie auf einer Leiter|stehen, um nach links|oder rechts zu sehen.|Drücken Sie Links/4|oder Rechts/6, um|Kisten nach|links/rechts zu|verschieben.",
	"Ziel:|Sabotage des Starts|der V2-Rakete.||September 1944 -|Deutschland startet|seine erste Lenkrakete,|die V2, mit|strategischen Zielen|in London.|16. Dezember 1944 -|Die deutsche|Ardennenoffensive|zwingt Amerika,|seine Streitkräfte|in die Vielsalm-St.|Vith-Region zu|verlegen. Ihr Befehl|lautet, Informationen|über die V2-Rakete|und ihre Erfinder|wiederzubeschaffen.|Infiltrieren Sie|das Gelände der|Raketenbasis|Peenemünde und|sabotieren Sie den|aktuellen Start der V2.",
	"Ziel:|Infiltrieren des|Bunkers und|Deaktivierung der|V2-Rakete.||Militärische|Geheiminformationen|deuten darauf hin,|dass Peenemünde der|primäre Entwicklungsort|für V2-Raketenteile|ist. Die deutschen|Raketentechniker sind|eventuell immer noch|auf der Basis.|Schleichen Sie sich|in den Peenemünde-|Bunker und suchen Sie|die Techniker.|Deaktivieren Sie alle|V2-Raketen, die Sie|auf der Basis finden.",
	"Ziel:|Machen Sie den Zugang|zum Bahnbetriebshof|ausfindig.||Aus Angst vor einer|Übernahme durch die|Alliierten haben die|deutschen Techniker|den Peenemünde-Bunker|evakuiert. Laut einem|Gerücht plant die|deutsche Miliz, ein|Lagerhaus mit|V2-Ersatzteilen zu|zerstören, um eine|Übernahme der|Technologie durch die|Alliierten zu|vermeiden. Finden Sie|einen Weg in das|Lagerhaus und|sabotieren Sie|ihre Pläne.",
	"Ziel:|Zerstören Sie die|V2-Raketen im|Bahnbetriebshof.||Die letzte|Auslieferung der|V2-Ersatzteile|in Richtung|Außenlagerbasis|Mittelwerke. Dies ist|Ihre Gelegenheit, die|Quelle der gefürchteten|V2 zu lokalisieren.|Sabotieren Sie jede|V2, die sie im|Betriebshof finden.|Die letzte Auslieferung|der V2-Ersatzteile ist|in Richtung|Außenlagerbasis|Mittelwerke unterwegs.",
	"Ziel:|Betreten des|Außenpostens.||Die Schienen führten|Sie zu einer|Außenbasis für|Mittelwerke, eine|unterirdisch|Produktionsstätte|für V2-Raketen.|Verschaffen Sie sich|Zutritt zum Inneren|der Einrichtung und|zerstören Sie diese.",
	"Ziel:|Zerstören Sie die|Raketen im|Außenposten!||Der Außenposten ist|innen größer als|erwartet. Die|Kernbereiche der|Fabrik müssen zerstört|werden, um einen|massiven Einsatz von|V2-Raketen zu|verhindern. Versagen|kommt nicht in Frage.|Steigen Sie in die|Tiefen der Basis und|sabotieren Sie eine|V2-Rakete um den|Außenposten zu|zerstören.",
	"OK",
	"Zurück",
	"Um fortfahren zu|können, muss das|Spiel beendet werden.| Spiel beenden?",
	"Mehr informationen|über IG-Spiele|für dein|Handy gibt|es bei|WWW.IRONWOOD.EXAMPLE",

	
	};
	
	/**
	 * Follows the same index layout, so code can switch to this array and keep every index it uses
	 * with englishText. Slots 13 and 15 both hold "Reiniciar", one for restart and one for reset,
	 * so callers must tell them apart by index and not by text. Slots 35 and 36 keep the English
	 * brand wording split across two entries, as the English comments for 35 and 36 require. Slot
	 * 73 is one unbroken line with no '|', so it displays as a single line. Accented letters and
	 * the inverted marks ¿ and ¡ are typed directly and depend on the source encoding.
	 */
	public static final String[] spanishText =
	{
		"Carga", 
		"Nuevo",
		"Seguir",
		"Sonido: Sí",
		"Sonido: No",
		"Vibración: Sí",
		"Vibración: No",
		"Pista: Sí",
		"Pista: No",
		"Sobre",
		"Más Juegos",
		"Salida",
		"Ayuda",
		"Reiniciar",
		"Opciones",
		"Reiniciar",
		"- Sobre -",
		"- Ayuda -",
		"- Opciones -",
		"- Seguir -",
		"- Más Juegos -",
		"Sí",
		"No",
		"¿Estás seguro de|que quieres|abandonar la|partida?",
		"¿Estás seguro de|reiniciar?",
		"¿Quieres salir?",
		"¿Estás seguro de|reajustar tu|progreso?",
		"Menú",
		"Continuar",
		"hecho",
		"Tiempo:",
		"Mejor tiempo:",
		"Muerte:",
		"¡FELICIDADES!",
		"Para descubrir más|sobre los juegos IG|para tu móvil, ve a| WWW.IRONWOOD.EXAMPLE",
		"IG(TM) is an Ironwood",
		"Games(TM) brand.",
		"Pres. tecla",
		"para seguir...",
		"Esperando ascensor...",
		
		"Infiltración",
		"El Búnker",
		"Almacén",
		"Int. Almacén",
		"La Fábrica",
		"Int. Fábrica",
		
		"Checkpoint",
		"Recargar",
		
		"5 apagar el|generador.",			// 48 - Turn off generator
		"Abajo para agacharte|y esconderte. Arriba|para levantarte.",	// 49 - Crouch / stand
		"Mantén # para usar|prismáticos. Espía a|tus enemigos para|planear movimientos.",	// 50 - Binoculars
		"Arriba para subir.|Abajo para bajar.",	// 51 - Climb
		"Escóndete en los|barriles con Abajo.",		// 52 - Hide behind barrels
		"Izda o Dcha para|empujar una caja.",		// 53 - Push boxes
		"¡Usa cajas y|alcanza escalera!",			// 54 - Use boxes to reach ladder
		"Presiona 5 para|cortar gargantas.|¡Debes estar muy cerca!",	// 55 - Stealth kill
		"Presiona Izda o Dcha|para moverte.",			// 56 - Move
		"Tira cajas al enemigo.",					// 57 - Drop boxes on enemy
		"Inutiliza este|generador para|desactivar la valla|eléctrica y acceder|al recinto de misiles|V2.",			// 58 - Disable fence generator
		"Las metralletas|Sturmgewehr 44 sin|tiempo de recarga.|* para cambiar armas.",	// 59 - SG44 no reload
		"Arriba o Abajo llama|al ascensor y Arriba|o Abajo lo utilizarlo.",	// 60 - Elevator
		"5 junto a la|ametralladora MG42|para usarla. Arriba|para soltarla.",		// 61 - Stationary MG 42
		
		"Medal of Honor|^||Atención al cliente,|help@ironwood.example.||(c) 2006 Ironwood|Games Inc.|Todos los derechos|reservados.|Ironwood Games, IG,|el logotipo de IG y|Medal of Honor son|marca registrada de|Ironwood Games Inc.|en EE.UU. y otros|países. Medal of|Honor es una marca|registrada de|Ironwood Games Inc.|en EE.UU. y otros|países para productos|de ordenador y juegos|de vídeo. Las demás|marcas registradas|son propiedad de sus|dueños respectivos.|IG(TM) es una marca|de Ironwood Games(TM).||Desarrollado por|Ironwood Studio||DIRECTOR DE ESTUDIO:|Paul Hartley||CÓDIGO:|Paul Hartley||GRÁFICOS:|Mark Delaney||DISEÑO DEL JUEGO:|Tom Whitfield",
	"Izda/4 para ir a la|izda. Dcha/6 para ir|a la dcha.|Arriba/2 para saltar|o subir.|5 para atacar o|desactivar generadores.|* para cambiar armas.|Abajo/8 para|arrastrarse o|esconderse.|Al arrastrarse,|Arriba/2 para|levantarte.|Mantén # para usar|prismáticos.|5 junto a un MG42|para usarla y|Arriba/2 para|soltarla.|En escaleras, Izda/4|o Dcha/6 para mirar|a izda o dcha.|Izda/4 o Dcha/6|para empujar cajas.",
	
	"Objetivo:|Sabotear el|lanzamiento del|cohete V2.||Septiembre 1944 -|Alemania lanza el|primer misil guiado,|el cohete V2, a|objetivos estratégicos|en Londres.|Diciembre 16, 1944 -|La ofensiva alemana|de Ardennes ha|empujado a las|fuerzas americanas a|Vielsalm-St. Vith.|Tienes que recuperar|información sobre el|V2 y sus creadores.|Entra en el perímetro|de Peenemünde y|sabotea el|lanzamiento del V2.",
	"Objetivo:|Infiltrarse en el|Búnker e inhabilitar|el cohete V2.||La inteligencia|militar indica que|Peenemünde es el|principal lugar de|desarrollo de las|partes del V2. Es|posible que los|científicos de|cohetes alemanes|sigan en la base.|Entra en Peenemünde|y busca a estos|científicos.|Inhabilita cualquier|V2 que encuentres en|la base.",
	"Objetivo:|Encontrar la entrada|a la Cochera.||Por miedo a una|invasión aliada, los|científicos alemanes|han evacuado|Peenemünde. Hay|rumores de que las|milicias alemanas|planean destruir|almacenes de piezas|del V2 para que los|aliados no se|apoderen de la|tecnología. Encuentra|una nueva entrada al|almacén y haz frente|a sus planes.",
	"Objetivo:|Destruir cohetes V2|en la Cochera.||El envío final de|partes del V2 está a|punto de salir, de|camino a un almacén|en Mittelwerke. Esta|es tu oportunidad de|localizar el origen|exacto del V2.|Sabotea cualquier V2| que encuentres. Los|cohetes te llevarán|a las líneas de tren.",
	"Objetivo:|Entra en el Puesto|Fronterizo.||Las vías de tren te|han llevado al|puesto fronterizo de|Mittelwerke, centro|de producción de|cohetes V2. Entra en|el recinto y destrúyelo.",
	"Objetivo:|¡Destruye los cohetes|V2 en el Puesto|Fronterizo!||El interior del|puesto fronterizo|es más grande de|lo esperado. El|interior de la|fábrica debe ser|destruido para evitar|la producción masiva|de cohetes V2. El|fracaso no es una|opción. Desciende a|lo más profundo de|la base y sabotea|el cohete V2 para|destruir el puesto|fronterizo.",
	"OK",
	"Atrás",
	"Si continúas, tu|partida finalizará. | ¿Deseas continuar?",
	"Descarga más juegos del portal",

	
	};
	/**
	 * Shares the 74-slot layout, including the split prompt at 37 and 38, which pairs a first line
	 * with a second line as the English comments describe. Slots 16 and 17, "- Info - " and "-
	 * Guida - ", end in a space that belongs to the value callers receive. Slots 3 to 8 follow the
	 * same label-colon-state pattern as English. Slots 2 and 28 both read "Continua", so the index
	 * alone decides which use applies. The key-help text at 63 and the briefings at 64 to 69 use
	 * '|' breaks just like English. Any new entry must go at the same index in every array.
	 */
	public static final String[] italianText =
	{
		"Carica", 
		"Nuovo",
		"Continua",
		"Sonoro: Si",
		"Sonoro: No",
		"Vibrazione: Si",
		"Vibrazione: No",
		"Indizi: Si",
		"Indizi: No",
		"Info",
		"Altre partite",
		"Esci",
		"Guida",
		"Rinizia",
		"Opzioni",
		"Reset",
		"- Info - ",
		"- Guida - ",
		"- Opzioni -",
		"- Continua -",
		"- Altre partite -",
		"Si",
		"No",
		"Sei sicuro di voler|uscire da questa|partita?",
		"Sei sicuro di voler|ricominciare?",
		"Vuoi uscire?",
		"Vuoi davvero resettare|i tuoi progressi?",
		"Menù princ",
		"Continua",
		"finito",
		"Tempo:",
		"Record:",
		"Morti:",
		"CONGRATULAZIONI!",
		"Per saperne di più|sui giochi IG per il|tuo cellulare, vai su| WWW.IRONWOOD.EXAMPLE",
		"IG(TM) is an Ironwood",
		"Games(TM) brand.",
		"Premi un tasto",
		"per continuare",
		"Aspettando l'ascensore",
		
		"Infiltrazione",
		"Bunker",
		"Deposito",
		"Nel deposito",
		"La fabbrica",
		"Nella fabbrica",
		
		"Checkpoint",
		"Ricarica",
		
		"Premi 5 per spegnere|il generatore.",			// 48 - Turn off generator
		"Premi Giù per|acquattarti e|nasconderti, Su per|alzarti.",	// 49 - Crouch / stand
		"Tieni premuto # per|usare il binocolo.|Spia i nemici e|programma la tua|mossa.",	// 50 - Binoculars
		"Premi Su per salire.|Premi Giù per scendere.",	// 51 - Climb
		"Premi Giù per|nasconderti dietro i|fusti.",		// 52 - Hide behind barrels
		"Spingi una scatola|con Sin/Dx.",		// 53 - Push boxes
		"Sali la scala con|una scatola!",			// 54 - Use boxes to reach ladder
		"Avvicinati furtivo|ai nemici, con 5|gli tagli la gola.|Devi essere vicino!",	// 55 - Stealth kill
		"Premi i tasti Dx/Sin|per muoverti.",			// 56 - Move
		"Getta scatole sul|nemico.",					// 57 - Drop boxes on enemy
		"Disabilita il|generatore per|deattivare la|recinzione elettrica e|entrare nell'area|del missile V2.",			// 58 - Disable fence generator
		"I mitragliatori|Sturmgewehr 44 non|hanno tempi di|ricarica. Premi *|per le armi.",	// 59 - SG44 no reload
		"Premi Su o Giù per|chiamare l'ascensore|e poi per usarlo.",	// 60 - Elevator
		"Premi 5 vicino|all'MG42 per usarlo.|Su per gettarlo.",		// 61 - Stationary MG 42
		
	"Medal of Honor|^||Per assistenza clienti,|per favore contattare|help@ironwood.example.||(c) 2006 Ironwood|Games Inc. Tutti i|diritti riservati.|Ironwood Games, IG,|il logo IG e Medal|of Honor |sono marchi o marchi|registrati della|Ironwood Games Inc.|negli Stati Uniti e/o|in altri paesi.|Medal of Honor è un|marchio o marchio|registrato della|Ironwood Games Inc.|negli Stati Uniti e/o|in altri paesi per|prodotti per computer|e videogame. Tutti|gli altri marchi|appartengono ai|rispettivi proprietari.|IG(TM) è un marchio|della Ironwood|Games(TM).||Sviluppato da|Ironwood Studio||DIRETTORE DELL'STUDIO:|Paul Hartley||PROGRAMMAZIONE:|Paul Hartley||GRAFICA:|Mark Delaney||DISEGNO:|Tom Whitfield",
	"Premi Sin/4 e vai a|sinistra, Dx/6 a|destra.|Se premi Su/2|salti/sali le scale.|Se premi 5|attacchi/disabiliti i|generatori.|Se premi * cambi armi.|Premi Giù/8 per|avanzare carponi|/nasconderti.|Se sei carponi, premi|Su/2 per alzarti.|Usa il binocolo|tenendo premuto #.|Premi 5 o Su/2|vicino alla MG42|per usarla/gettarla.|Se sei su una scala,|premi Sin/4 o Dx/6|per guardare a|sinistra/a destra.",
	"Obiettivo:|sabota il lancio del|razzo V2.||Settembre 1944:|la Germania lancia il|primo missile|balistico guidato,|il V2, contro|obiettivi strategici|a Londra.|16 Dicembre 1944:|l'offensiva tedesca|delle Ardenne ha|richiamato le truppe|americane nella|regione di Vielsalm|-St. Vith. Hai|l'ordine di recuperare|informazioni sul|missile V2 e sui suoi|misteriosi creatori.|Infiltrati nel|perimetro della base|di lancio del|missile Peenemünde e|sabota il lancio del|V2.",
	"Obiettivo:|penetra nel Bunker e|disabilita il|missile V2.||I servizi segreti|militari indicano che|Peenemünde è la|prima sede di sviluppo|per componenti del|missile V2. Gli|scienziati tedeschi|potrebbero essere|ancora all'interno|della base. Entra nel|bunker di Peenemünde|e cerca gli|scienziati.|Disabilita ogni|missile V2 che trovi|all'interno della|base.",
	"Obiettivo:|localizza l'entrata|del magazzino della|stazione. ||Temendo un attacco|degli Alleati, gli|scienziati tedeschi|hanno evacuato il|bunker di Peenemünde.|Secondo alcune voci,|la milizia tedesca|vuole distruggere|un magazzino chiave|contenente componenti|dei missili V2 per|ingannare tutti gli|Alleati interessati|alla tecnologia.|Trova un'uscita nel|magazzino e|sovverti i loro|piani.",
	"Obiettivo:|distruggi i missili|V2 all'interno del|magazzino della|stazione.||L'ultima spedizione|di parti del missile|V2 è sul punto di|partire, diretta al|deposito dell'|avamposto della base|di Mittelwerke.|Questa è la tua|opportunità di|individuare la fonte|dei temuti V2.|Sabota tutti i|missili V2|all'interno del|deposito. I missili|ti porteranno alle|linee ferroviarie.",
	"Obiettivo:|entra nell'Avamposto.||La rete ferroviaria|ti ha portato|all'avamposto della|base di Mittelwerke,|una struttura|sotterranea per la|produzione di missili|V2. Entra|all'interno della|struttura e|distruggila.",
	"Obiettivo:|distruggi i missili|V2 all'interno|dell'Avamposto!||L'interno|dell'avamposto è più|grande del previsto.|Le attività|all'interno della|fabbrica devono|essere fermate per|evitare l'impiego|di massa di|missili V2. Non puoi|fallire. Scendi in|fondo alla base e|sabota un missile V2|per distruggere|l'avamposto.",
	"OK",
	"Indietro",
	"Per continuare, dovrai |uscire dal gioco. |Vuoi continuare?",
	"Per saperne di più|sui giochi IG|per il tuo|cellulare, vai su| WWW.IRONWOOD.EXAMPLE",

	};
	public static final String[] frenchText =
	{
		"Chargement", 
		"Nouvelle partie",
		"Continuer",
		"Son : oui",
		"Son : non",
		"Vibreur : oui",
		"Vibreur : non",
		"Conseils : oui",
		"Conseils : non",
		"À propos",
		"Plus de jeux",
		"Sortir",
		"Aide",
		"Redémarrer",
		"Options",
		"Réinitialiser partie",
		" - À propos -",
		"- Aide -",
		"- Options -",
		"- Continuer -",
		"- Plus de jeux -",
		"Oui",
		"Non",
		"Etes-vous sûr de|vouloir quitter|votre partie ?",
		"Etes-vous sûr de|vouloir recommencer ?",
		"Voulez-vous quitter ?",
		"Etes-vous sûr de|vouloir réinitialiser|votre partie ?",
		"Menu principal",
		"Continuer",
		"réussi",
		"Temps :",
		"Meilleur temps :",
		"Morts :",
		"FÉLICITATIONS !",
		"Pour en savoir plus|sur les jeux IG pour|votre téléphone,|consultez|WWW.IRONWOOD.EXAMPLE",
		"IG(TM) est une marque",
		"de Ironwood Games(TM)",
		"Appuyez sur une touche",
		"pour continuer...",
		"Attendez l'ascenseur",
		
		"Infiltration",
		"Le Bunker",
		"Le Dépôt",
		"Dans le Dépôt",
		"L'Usine",
		"Dans l'Usine",
		
		"Point de contact",
		"Chargement",
		
		"Appuyer sur 5 pour|éteindre le générateur.",			// 48 - Turn off generator
		"Appuyez sur Bas pour|vous cacher et sur|Haut pour vous|relever.",	// 49 - Crouch / stand
		"Maintenez enfoncée #|pour vous servir de|jumelles. Espionnez|vos ennemis pour|vous déplacer.",	// 50 - Binoculars
		"Appuyez sur Haut pour|grimper et sur Bas|pour descendre.",	// 51 - Climb
		"Cachez-vous derrière|des bidons en appuyant|sur Bas.",		// 52 - Hide behind barrels
		"Appuyez sur Gauche ou|Droite pour pousser|une caisse.",		// 53 - Push boxes
		"Utilisez une caisse|pour atteindre|l'échelle !",			// 54 - Use boxes to reach ladder
		"Approchez furtivement|de vos ennemis et|appuyez sur 5 pour|leur trancher la|gorge. Vous devez|être proche !",	// 55 - Stealth kill
		"Appuyez sur Gauche|ou Droite pour bouger.",			// 56 - Move
		"Faites tomber des|caisses sur vos|ennemis.",					// 57 - Drop boxes on enemy
		"Arrêtez ce générateur|pour désactiver la|clôture électrique|et accéder à la|salle du missile V2.",			// 58 - Disable fence generator
		"Les mitrailleuses|Sturmgewehr 44 se|rechargent directement.|Appuyez sur * pour|changer d'arme.",	// 59 - SG44 no reload
		"Appuyez sur Haut ou|Bas pour appeler|l'ascenseur, puis|Haut ou Bas pour|l'utiliser.",	// 60 - Elevator
		"Appuyez sur 5 à côté|du MG42 pour|l'utiliser et sur Haut|pour le lâcher.",		// 61 - Stationary MG 42

	"Medal of Honor|^||Pour le service|clientèle, envoyez un|e-mail à|help@ironwood.example.||(c)2006 Ironwood|Games Inc.|Tous droits réservés.|Ironwood Games, IG,|le logo IG, et Medal|of Honor sont des|marques déposées ou|enregistrées de|Ironwood Games Inc.|aux U.S.A et/ou dans|les autres pays.|Medal of Honor est|une marque déposée|ou enregistrée de|Ironwood Games Inc.|aux U.S.A et/ou dans|les autres pays en|tant que produits|pour ordinateur et|console de jeux vidéo.|Toutes les autres|marques déposées|sont la propriété|respective de leurs|propriétaires.|IG(TM) est une|marque de|Ironwood Games(TM).||Développé par|Ironwood Studio||DIRECTEUR STUDIO :|Paul Hartley||PROGRAMMATION :|Paul Hartley||GRAPHISMES :|Mark Delaney||DESIGN :|Tom Whitfield",
	"Appuyez sur Gauche/4|pour aller à gauche,|sur Droite/6 pour|aller à droite,|sur Haut/2 pour sauter|ou monter une échelle,|sur 5 pour attaquer|ou désactiver les|générateurs, sur *|pour changer d'arme.|Appuyez sur Bas/8 pour|ramper ou vous cacher.|Lorsque vous rampez,|appuyez sur Haut/2|pour vous relever.|Maintenez enfoncée|# pour vous servir de|jumelles.|Appuyez sur 5 à|proximité d'un MG42|pour l'utiliser et|Haut/2 pour le|reposer.|Sur une échelle,|appuyez sur Gauche/4|ou Droite/6 pour|regarder à gauche ou|à droite.|Appuyez sur Gauche/4|ou Droite/6 pour|pousser une caisse|sur la gauche ou sur|la droite.",
	"Objectif :|saboter le lancement|de la fusée V2.||Septembre 1944 :|l'Allemagne lance le|premier missile|balistique guidé au|monde, la fusée V2,|sur des cibles|stratégiques à|Londres.|Le 16 décembre 1944 :|l'offensive allemande|des Ardennes pousse|les forces américaines|dans la région de|Vielsalm - St Vith.|Vous avez pour|mission de recueillir|des informations sur|la fusée V2 et ses|mystérieux créateurs.|Infiltrez-vous dans|le périmètre de la|base de lancement de|la fusée de|Peenemünde et sabotez|le lancement actuel|de la V2.",
	"Objectif :|vous infiltrer dans le|Bunker et désactiver|la fusée V2.||Les services de|renseignements de|l'armée indiquent que|Peenemünde est le|site de développement|principal des pièces|de la fusée V2.|Les scientifiques|allemands travaillant|sur la fusée pourrait|encore se trouver|au sein de la base.|Entrez discrètement|dans le bunker de|Peenemünde et|trouvez ces|scientifiques.|Désactivez toutes les|fusées V2 sur|lesquelles vous|tomberez dans la base.",
	"Objectif :|localiser l'entrée du|Dépôt Ferroviaire.||Craignant une prise|de contrôle des|Alliés, les|scientifiques allemands|ont évacué le bunker|de Peenemünde. Le|bruit court que la|milice allemande|prévoit la destruction|d'un entrepôt-clé où|sont stockées des|pièces de la fusée|V2, afin de couper|court à l'intérêt que|portent les alliés à|cette technologie.|Localisez un accès à|cet entrepôt et|sabotez leurs plans.",
	"Objectif :|détruire les fusées|V2 au sein du Dépôt|Ferroviaire.||L'expédition finale|des pièces de la|fusée V2 est sur le|point de partir, à|destination de la|base de stockage|d'avant-poste de|Mittelwerke. C'est|pour vous l'occasion|de localiser la|source de la|redoutable V2.|Sabotez toutes les|fusées V2 que vous|trouverez à|l'intérieur du dépôt.|Les fusées vous|amèneront aux voies|ferrées.",
	"Objectif :|pénétrer dans|l'Avant-poste.||La voie ferrée vous|a amené à une base|d'avant-poste de|Mittelwerke, une|usine de production|souterraine où sont|fabriquées les fusées|V2. Accédez à|l'intérieur de|l'usine et|détruisez-la.",
	"Objectif :|détruire les fusées|V2 à l'intérieur de|l'Avant-poste !||L'intérieur de|l'avant-poste est|plus vaste que prévu.|Les machineries de|l'usine doivent être|détruites pour empêcher|un déploiement massif|des fusées V2. Vous|ne pouvez pas échouer.|Descendez au plus|profond de la base et|sabotez une fusée V2|afin de détruire|l'avant-poste.",
	"OK",
	"Retour",
	"Vous devrez quitter la|partie pour continuer.|Voulez-vous continuer\u00a0?",
	"Pour en savoir|plus sur les|jeux IG pour|votre téléphone,|consultez|WWW.IRONWOOD.EXAMPLE",
	
	};

}
