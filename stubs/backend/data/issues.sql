-- Sample issues served by the editions backend stand-in (EditionsBackend.java). At start it loads this
-- file into a scratch database and copies each organisation's rows into its catalog <org>.sqlite3,
-- with cover_url pointing at its own /covers/<uuid>.png. cover_image and the pages table name the
-- placeholder PNGs in this folder; cover_width/cover_height are the sizes of those files.
CREATE TABLE issues (
    uuid TEXT PRIMARY KEY,
    product_tag TEXT NOT NULL,
    product_name TEXT NOT NULL,
    org_tag TEXT NOT NULL,
    published_at TEXT NOT NULL,
    title TEXT NOT NULL,
    cover_image TEXT NOT NULL,
    cover_width INTEGER NOT NULL,
    cover_height INTEGER NOT NULL,
    is_free INTEGER NOT NULL
);
CREATE TABLE pages (uuid TEXT NOT NULL, page INTEGER NOT NULL, image TEXT NOT NULL);

INSERT INTO issues VALUES
    ('e02f4593-357e-4c06-98c2-200559b89785', 'prod-a1', 'Valley Daily', 'org-a', '2026-12-15T05:00:00+02:00', 'Valley Daily 15.12.2026', 'cover-red.png', 120, 160, 1),
    ('d3d3bfb5-17e3-4553-a9f5-82487359f488', 'prod-a1', 'Valley Daily', 'org-a', '2026-12-14T05:00:00+02:00', 'Valley Daily 14.12.2026', 'cover-orange.png', 120, 160, 0),
    ('48fec291-0cd9-4218-8f08-7fb52a6ab841', 'prod-a1', 'Valley Daily', 'org-a', '2026-12-11T05:00:00+02:00', 'Valley Daily 11.12.2026', 'cover-red.png', 120, 160, 0),
    ('52655162-155c-4396-b359-2c2e63b379be', 'prod-a2', 'Valley Weekend', 'org-a', '2026-12-12T07:00:00+02:00', 'Valley Weekend 50/2026', 'cover-blue.png', 120, 160, 1),
    ('e766a7a3-9c3f-40cc-ba83-ae4921615579', 'prod-a2', 'Valley Weekend', 'org-a', '2026-12-05T07:00:00+02:00', 'Valley Weekend 49/2026', 'cover-blue.png', 120, 160, 0),
    ('55691be9-cd39-4e74-a7a5-85eff41af6be', 'prod-b1', 'Harbour Times', 'org-b', '2026-12-15T06:00:00+02:00', 'Harbour Times 15.12.2026', 'cover-green.png', 150, 200, 1),
    ('c980f941-7a6f-49ae-aefd-56ca351ff15b', 'prod-b1', 'Harbour Times', 'org-b', '2026-12-08T06:00:00+02:00', 'Harbour Times 8.12.2026', 'cover-teal.png', 150, 200, 0),
    ('f815aaea-0517-4504-a18b-052eeefd9c3e', 'prod-b1', 'Harbour Times', 'org-b', '2026-12-01T06:00:00+02:00', 'Harbour Times 1.12.2026', 'cover-green.png', 150, 200, 0);

INSERT INTO pages VALUES
    ('e02f4593-357e-4c06-98c2-200559b89785', 1, 'page-white.png'),
    ('e02f4593-357e-4c06-98c2-200559b89785', 2, 'page-grey.png'),
    ('e02f4593-357e-4c06-98c2-200559b89785', 3, 'page-ivory.png'),
    ('d3d3bfb5-17e3-4553-a9f5-82487359f488', 1, 'page-white.png'),
    ('d3d3bfb5-17e3-4553-a9f5-82487359f488', 2, 'page-grey.png'),
    ('48fec291-0cd9-4218-8f08-7fb52a6ab841', 1, 'page-ivory.png'),
    ('48fec291-0cd9-4218-8f08-7fb52a6ab841', 2, 'page-white.png'),
    ('52655162-155c-4396-b359-2c2e63b379be', 1, 'page-ivory.png'),
    ('52655162-155c-4396-b359-2c2e63b379be', 2, 'page-grey.png'),
    ('52655162-155c-4396-b359-2c2e63b379be', 3, 'page-white.png'),
    ('e766a7a3-9c3f-40cc-ba83-ae4921615579', 1, 'page-grey.png'),
    ('e766a7a3-9c3f-40cc-ba83-ae4921615579', 2, 'page-white.png'),
    ('55691be9-cd39-4e74-a7a5-85eff41af6be', 1, 'page-white.png'),
    ('55691be9-cd39-4e74-a7a5-85eff41af6be', 2, 'page-ivory.png'),
    ('c980f941-7a6f-49ae-aefd-56ca351ff15b', 1, 'page-grey.png'),
    ('c980f941-7a6f-49ae-aefd-56ca351ff15b', 2, 'page-ivory.png'),
    ('c980f941-7a6f-49ae-aefd-56ca351ff15b', 3, 'page-white.png'),
    ('f815aaea-0517-4504-a18b-052eeefd9c3e', 1, 'page-white.png'),
    ('f815aaea-0517-4504-a18b-052eeefd9c3e', 2, 'page-grey.png');
