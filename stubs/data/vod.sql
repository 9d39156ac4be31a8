-- Stand-in on-demand catalogue for the provider's portal (a test server run on loopback only).
-- Builds the database the portal serves as vodmetadata.sqlite. build_date and the licence
-- windows are hours from the portal's start time; the last statements turn them into epoch
-- seconds, with ?1 bound to that start time. vod_service.type 0 = rental, 2 = subscription;
-- run_time and rental_period in seconds; price in cents; movie_rating 1..5 = G..NC-17,
-- tv_rating 1..6 = TV-Y..TV-MA; genres are the app's genre ids (86 Movies, 1 Action and
-- Adventure, 38 Children, 45 Comedy, 53 Documentary, 60 Drama).
-- A person's person_id, and the appearance_id of each of their credits, is their cast_person_id
-- in the guide (guide.sql): the app looks an on-demand credit's person up in the guide by it.
CREATE TABLE vod_info (build_date INTEGER, version INTEGER);
CREATE TABLE vod_service (service_id TEXT PRIMARY KEY, type INTEGER, title TEXT, description TEXT,
  cmm_service_code TEXT);
CREATE TABLE vod_category (category_id TEXT PRIMARY KEY, parent_id TEXT, service_id TEXT, name TEXT,
  is_leaf INTEGER, channel_number INTEGER, icon_small TEXT, icon_medium TEXT, full_path TEXT,
  type TEXT, query TEXT, number_assets INTEGER, number_categories INTEGER,
  seachange_context_id INTEGER, service_type INTEGER, ordinal INTEGER, promotion INTEGER);
CREATE TABLE vod_category_asset_map (category_id TEXT NOT NULL, asset_id TEXT NOT NULL);
CREATE TABLE vod_asset (asset_id TEXT PRIMARY KEY, adi_provider_asset_id TEXT, adi_provider_id TEXT,
  title TEXT, image_id TEXT, description TEXT, movie_rating INTEGER, movie_rating_system INTEGER,
  tv_rating INTEGER, tv_rating_system INTEGER, closed_captioning INTEGER, run_time INTEGER,
  year INTEGER, license_start INTEGER, license_end INTEGER, disp_new INTEGER,
  disp_last_chance INTEGER, cmm_movie_id TEXT, cmm_preview_id TEXT, cmm_collection_id TEXT,
  has_hd INTEGER, cmm_npid TEXT, cmm_provider TEXT, seachange_suspendable INTEGER, languages TEXT,
  subtitle_languages TEXT, rental_period INTEGER, price INTEGER, adi_episode_id TEXT,
  episode_number TEXT, episode_title TEXT, series_id INTEGER, season_number INTEGER,
  program_id INTEGER, service_id INTEGER, ref_category_id TEXT, genres TEXT);
CREATE TABLE vod_resource (resource_id TEXT PRIMARY KEY, asset_id TEXT NOT NULL, type INTEGER,
  url TEXT, is_hd INTEGER, cmm_request_encrypted INTEGER, trick_mode_restrict INTEGER,
  platforms TEXT, audio_type INTEGER, bitrate INTEGER, geo_restrictions INTEGER, countries TEXT,
  drm_type TEXT);
CREATE TABLE vod_castperson (person_id TEXT PRIMARY KEY, celebrity_id TEXT, name_first TEXT,
  name_last TEXT);
CREATE TABLE vod_castcredit (appearance_id TEXT, asset_id TEXT NOT NULL, person_id TEXT NOT NULL,
  title TEXT, character TEXT);
INSERT INTO vod_info VALUES (-2, 2);
INSERT INTO vod_service VALUES
('1', 0, 'Movies On Demand', 'Rent the latest films.', 'TVOD'),
('2', 2, 'Kids Unlimited', 'Cartoons and family films for subscribers.', 'KIDSUB'),
('3', 0, 'Free Zone', 'Free previews and shorts.', 'FREE');
INSERT INTO vod_category VALUES
('CAT1', NULL, '1', 'Movies', 0, 500, 'cat-movies', 'cat-movies', '/Movies', 'folder', NULL, 0, 3, 0, 0, 1, 0),
('CAT11', 'CAT1', '1', 'New Releases', 1, 500, 'cat-new', 'cat-new', '/Movies/New Releases', 'leaf', NULL, 3, 0, 0, 0, 1, 1),
('CAT12', 'CAT1', '1', 'Action', 1, 500, 'cat-action', 'cat-action', '/Movies/Action', 'leaf', NULL, 2, 0, 0, 0, 2, 0),
('CAT13', 'CAT1', '1', 'Last Chance', 1, 500, 'cat-last', 'cat-last', '/Movies/Last Chance', 'leaf', 'SELECT * FROM vod_asset WHERE vod_asset.disp_last_chance = 1', 0, 0, 0, 0, 3, 0),
('CAT2', NULL, '2', 'Kids', 0, 501, 'cat-kids', 'cat-kids', '/Kids', 'folder', NULL, 0, 1, 0, 2, 2, 0),
('CAT21', 'CAT2', '2', 'Cartoons', 1, 501, 'cat-cartoons', 'cat-cartoons', '/Kids/Cartoons', 'leaf', NULL, 3, 0, 0, 2, 1, 0),
('CAT3', NULL, '3', 'Free', 1, 502, 'cat-free', 'cat-free', '/Free', 'leaf', NULL, 2, 0, 0, 0, 3, 0);
INSERT INTO vod_asset VALUES
('50001', 'PAID0001', 'studio.example', 'The Long Orbit', 'img-va001', 'A stranded crew must bring their damaged station home.', 3, 0, 0, 0, 1, 7200, 2012, -720, 720, 1, 0, 'M001', 'P001', NULL, 1, 'NP001', 'Orbit Pictures', 1, 'en', 'en,fr', 172800, 499, NULL, NULL, NULL, 0, 0, 0, 1, 'CAT11', '86,1'),
('50002', 'PAID0002', 'studio.example', 'Desert Wind', 'img-va002', 'A drifter returns to the town he left twenty years before.', 4, 0, 0, 0, 1, 6900, 2009, -720, 30, 0, 1, 'M002', NULL, NULL, 1, 'NP002', 'Orbit Pictures', 1, 'en', 'en', 172800, 399, NULL, NULL, NULL, 0, 0, 0, 1, 'CAT11', '86,60'),
('50003', 'PAID0003', 'studio.example', 'Night Train', 'img-va003', 'A courier with a locked case boards the last train north.', 2, 0, 0, 0, 1, 6300, 2011, -720, 720, 0, 0, 'M003', 'P003', NULL, 0, 'NP003', 'Rail Films', 1, 'en', 'en', 172800, 299, NULL, NULL, NULL, 0, 0, 0, 1, 'CAT12', '86,1'),
('50004', 'PAID0004', 'studio.example', 'Iron Coast', 'img-va004', 'Smugglers and a storm close in on a fishing village.', 4, 0, 0, 0, 1, 6600, 2016, -24, 720, 1, 0, 'M004', NULL, NULL, 1, 'NP004', 'Rail Films', 1, 'en', 'en', 86400, 599, NULL, NULL, NULL, 0, 0, 0, 1, 'CAT12', '86,1,60'),
('50005', 'PAID0005', 'studio.example', 'Paper Boats', 'img-va005', 'Two children race paper boats down the river to the sea.', 1, 0, 0, 0, 1, 5400, 2015, -720, 720, 0, 0, 'M005', NULL, NULL, 0, 'NP005', 'Kite Studio', 1, 'en', 'en', 172800, 0, NULL, NULL, NULL, 0, 0, 0, 2, 'CAT21', '86,38'),
('50006', 'PAID0006', 'kids.example', 'Captain Puffin: Iceberg Island', 'img-va006', 'The crew is stranded on a drifting iceberg.', 0, 0, 1, 0, 1, 1320, 2015, -720, 720, 0, 0, 'M006', NULL, 'COL01', 0, 'NP006', 'Kite Studio', 1, 'en', 'en', 172800, 0, 'EP100000030003', '3', 'Iceberg Island', 10000003, 1, 0, 2, 'CAT21', '38'),
('50007', 'PAID0007', 'kids.example', 'Captain Puffin: Storm Chasers', 'img-va007', 'A storm brings an unexpected visitor.', 0, 0, 1, 0, 1, 1320, 2015, -720, 720, 0, 0, 'M007', NULL, 'COL01', 0, 'NP007', 'Kite Studio', 1, 'en', 'en', 172800, 0, 'EP100000030004', '4', 'Storm Chasers', 10000003, 1, 0, 2, 'CAT21', '38'),
('50008', 'PAID0008', 'free.example', 'Deep Reef: Night Dive', 'img-va008', 'What comes out on the reef after dark.', 0, 0, 3, 0, 1, 1500, 2014, -720, 720, 0, 0, 'M008', NULL, NULL, 0, 'NP008', 'Blue Docs', 0, 'en', 'en', 86400, 0, NULL, NULL, NULL, 0, 0, 0, 3, 'CAT3', '53'),
('50009', 'PAID0009', 'free.example', 'Laugh Track Diner: Open Late', 'img-va009', 'The diner stays open all night for the first time.', 0, 0, 5, 0, 1, 1320, 2010, -720, 720, 0, 0, 'M009', NULL, NULL, 0, 'NP009', 'Blue Docs', 0, 'en', 'en', 86400, 0, 'EP100000020001', '1', 'Open Late', 10000002, 5, 0, 3, 'CAT3', '45'),
('50010', 'PAID0010', 'studio.example', 'Summer Harbor', 'img-va010', 'Coming soon: a summer on the coast.', 2, 0, 0, 0, 1, 6000, 2017, 48, 720, 1, 0, 'M010', NULL, NULL, 1, 'NP010', 'Orbit Pictures', 1, 'en', 'en', 172800, 499, NULL, NULL, NULL, 0, 0, 0, 1, 'CAT11', '86,60');
INSERT INTO vod_category_asset_map VALUES
('CAT11', '50001'), ('CAT11', '50002'), ('CAT11', '50010'), ('CAT12', '50003'), ('CAT12', '50004'),
('CAT21', '50005'), ('CAT21', '50006'), ('CAT21', '50007'), ('CAT3', '50008'), ('CAT3', '50009');
INSERT INTO vod_resource VALUES
('60001', '50001', 0, 'http://127.0.0.1:18080/vod/stream/50001', 1, 1, 0, ',androidphone,androidtablet,', 1, 4000, NULL, NULL, 'SM'),
('60002', '50002', 0, 'http://127.0.0.1:18080/vod/stream/50002', 1, 1, 0, ',androidphone,androidtablet,', 1, 4000, NULL, NULL, 'SM'),
('60003', '50003', 0, 'http://127.0.0.1:18080/vod/stream/50003', 0, 1, 0, ',androidphone,androidtablet,', 1, 2000, 1, ',CA,US', 'SM'),
('60004', '50004', 0, 'http://127.0.0.1:18080/vod/stream/50004', 1, 1, 0, ',androidphone,androidtablet,', 1, 4000, 0, NULL, 'SM'),
('60005', '50005', 0, 'http://127.0.0.1:18080/vod/stream/50005', 0, 1, 0, ',androidphone,androidtablet,', 1, 2000, NULL, NULL, 'SM'),
('60006', '50006', 0, 'http://127.0.0.1:18080/vod/stream/50006', 0, 1, 0, ',androidphone,androidtablet,', 1, 2000, NULL, NULL, 'SM'),
('60007', '50007', 0, 'http://127.0.0.1:18080/vod/stream/50007', 0, 1, 0, ',androidphone,androidtablet,', 1, 2000, NULL, NULL, 'SM'),
('60008', '50008', 0, 'http://127.0.0.1:18080/vod/stream/50008', 0, 0, 0, ',androidphone,androidtablet,', 1, 2000, NULL, NULL, 'SM'),
('60009', '50009', 0, 'http://127.0.0.1:18080/vod/stream/50009', 0, 0, 0, ',androidphone,androidtablet,', 1, 2000, NULL, NULL, 'SM'),
('60010', '50010', 0, 'http://127.0.0.1:18080/vod/stream/50010', 1, 1, 0, ',androidphone,androidtablet,', 1, 4000, NULL, NULL, 'SM');
INSERT INTO vod_castperson VALUES
('1', 'C01', 'Ada', 'Marlowe'), ('10', 'C02', 'Jonah', 'Pike'), ('11', 'C03', 'Kira', 'Nakamura'),
('12', 'C04', 'Leo', 'Marsh'), ('13', 'C05', 'Mina', 'Castell'), ('2', 'C06', 'Ben', 'Okafor'),
('7', 'C07', 'Greta', 'Lind'), ('9', 'C08', 'Iris', 'Quill'), ('15', 'C09', 'Otto', 'Berg');
INSERT INTO vod_castcredit VALUES
('1', '50001', '1', 'Actor', 'Commander Vale'), ('10', '50001', '10', 'Actor', 'Engineer Ross'),
('11', '50001', '11', 'Director', NULL), ('12', '50002', '12', 'Actor', 'Cal'),
('13', '50002', '13', 'Actor', 'June'), ('2', '50003', '2', 'Actor', 'The Courier'),
('1', '50004', '1', 'Actor', 'Harbour Master'), ('7', '50005', '7', 'Actor', 'Grandmother'),
('9', '50006', '9', 'Voice', 'Captain Puffin'), ('9', '50007', '9', 'Voice', 'Captain Puffin'),
('15', '50008', '15', 'Narrator', NULL);
UPDATE vod_info SET build_date = ?1 + build_date * 3600;
UPDATE vod_asset SET license_start = ?1 + license_start * 3600, license_end = ?1 + license_end * 3600;
